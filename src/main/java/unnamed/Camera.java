/*
 * Turns a view centre (viewX, viewY) into the top-left corner of a 176x220 screen window and
 * clamps it so the window stays inside MapRenderer.mapData's scaledWidth by scaledHeight area, and
 * also inside the limits rectangle when bounded is set. update then either jumps to that corner or
 * eases toward it, and writes the final window to viewRect. setView only records a new centre,
 * which takes effect on the next update. MapRenderer.mapData must be set before update is called.
 */
package unnamed;

public final class Camera {
    /**
     * viewX/viewY hold the centre of the view (88 and 110 are half of 176 and 220), while
     * cameraX/cameraY hold the top-left corner that update moves.
     */
    public static int viewX = 88, viewY = 110, cameraX, cameraY;
    /**
     * viewRect holds left, top, right and bottom of the visible window; limits holds min x, min y,
     * and exclusive max x and max y.
     */
    public static short[] viewRect = new short[4], limits = new short[4];
    public static boolean bounded;
    public static GameSprite target;

    public Camera() { }
    
    public final static void update(boolean smooth) {
        // target camera position is the view point minus half the screen
        int targetX = viewX - 88;
        int targetY = viewY - 110;

        // The limits clamps run first and the map-edge clamps run after them, so the map edges win
        // when the two disagree; for example, limits[2] = 300 caps targetX at 300 - 176 - 1 = 123.
        if (bounded) {
        	if (targetX < limits[0]) {
        		targetX = limits[0];
            }
        	if (targetX >= limits[2] - 176) {
            	targetX = limits[2] - 176 - 1;
            }
        	if (targetY < limits[1]) {
        		targetY = limits[1];
            }
        	if (targetY >= limits[3] - 220) {
            	targetY = limits[3] - 220 - 1;
            }
        	if (targetX < 0) {
        		targetX = 0;
            }
        	if (targetX >= MapRenderer.mapData.scaledWidth - 176) {
            	targetX = MapRenderer.mapData.scaledWidth - 176 - 1;
            }
            if (targetY < 0) {
            	targetY = 0;
            }
            if (targetY >= MapRenderer.mapData.scaledHeight - 220) {
            	targetY = MapRenderer.mapData.scaledHeight - 220 - 1;
            }
    	} else {
        if (targetX < 0) {
            targetX = 0;
        }
        if (targetX >= MapRenderer.mapData.scaledWidth - 176) {
            targetX = MapRenderer.mapData.scaledWidth - 176 - 1;
        }

        if (targetY < 0){
        	targetY = 0;
        }
        if (targetY >= MapRenderer.mapData.scaledHeight - 220) {
            targetY = MapRenderer.mapData.scaledHeight - 220 - 1;
        }
    }

        // Worked case: xOff = 100 and yOff = 40 give yOff = 10240 / 100 = 102, then xOff = 30 and
        // yOff = 102 * 30 >> 8 = 11; the camera then moves 15 and 5, because steps above 5 are
        // halved and smaller ones are applied whole.
        if (smooth) {
        	int xOff = targetX - cameraX;
            int yOff = targetY - cameraY;
            final int xOffN = xOff >= 0 ? xOff : -xOff;
            final int yOffN = yOff >= 0 ? yOff : -yOff;
            // limit the step along the dominant axis to 30, keeping the direction
            if (xOffN > yOffN) {
                if (xOffN > 30) {
                    yOff = ((yOff << 8) / xOff);
                    xOff = xOff > 0 ? 30 : -30;
                    yOff *= xOff;
                    yOff >>= 8;
                }
            } else if (xOffN < yOffN) {
            	if (yOffN > 30) {
	                xOff = ((xOff << 8) / yOff);
	            	xOff *= yOff = (yOff > 0 ? 30 : -30);
	                xOff >>= 8;
            	}
            }
            
            if(Math.abs(xOff) > 5) {
            	cameraX += xOff/2;	
            }
            else
            	cameraX += xOff;
            if(Math.abs(yOff) > 5) {
            	cameraY += yOff/ 2;
            }
            else
            	cameraY += yOff;
        } else {
	        // The jump path also rewrites the centre, so viewX and viewY match the clamped corner.
	        cameraX = targetX;
	        cameraY = targetY;
	        viewX = targetX + 88;
	        viewY = targetY + 110;
        }
        // The short casts wrap any coordinate beyond 32767.
        viewRect[0] = (short) cameraX;
        viewRect[1] = (short) cameraY;
        viewRect[2] = (short) (cameraX + 176);
        viewRect[3] = (short) (cameraY + 220);
    }

    public static final void setView(int x , int y){
        viewX = x;
        viewY = y;
    }
}
