package unnamed;

public final class Camera {
    public static int viewX = 88, viewY = 110, cameraX, cameraY;
    public static short[] viewRect = new short[4], limits = new short[4];
    public static boolean bounded;
    public static GameSprite target;

    public Camera() { }
    
    public final static void update(boolean smooth) {
        // target camera position is the view point minus half the screen
        int cameraX2 = viewX - 88;
        int smoothCameraY = viewY - 110;

        if (bounded) {
        	if (cameraX2 < limits[0]) {
        		cameraX2 = limits[0];
            }
        	if (cameraX2 >= limits[2] - 176) {
            	cameraX2 = limits[2] - 176 - 1;
            }
        	if (smoothCameraY < limits[1]) {
        		smoothCameraY = limits[1];
            }
        	if (smoothCameraY >= limits[3] - 220) {
            	smoothCameraY = limits[3] - 220 - 1;
            }
        	if (cameraX2 < 0) {
        		cameraX2 = 0;
            }
        	if (cameraX2 >= MapRenderer.mapData.scaledWidth - 176) {
            	cameraX2 = MapRenderer.mapData.scaledWidth - 176 - 1;
            }
            if (smoothCameraY < 0) {
            	smoothCameraY = 0;
            }
            if (smoothCameraY >= MapRenderer.mapData.scaledHeight - 220) {
            	smoothCameraY = MapRenderer.mapData.scaledHeight - 220 - 1;
            }
    	} else {
        if (cameraX2 < 0) {
            cameraX2 = 0;
        }
        if (cameraX2 >= MapRenderer.mapData.scaledWidth - 176) {
            cameraX2 = MapRenderer.mapData.scaledWidth - 176 - 1;
        }

        if (smoothCameraY < 0){
        	smoothCameraY = 0;
        }
        if (smoothCameraY >= MapRenderer.mapData.scaledHeight - 220) {
            smoothCameraY = MapRenderer.mapData.scaledHeight - 220 - 1;
        }
    }

        if (smooth) {
        	int xOff = cameraX2 - cameraX;
            int yOff = smoothCameraY - cameraY;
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
	        cameraX = cameraX2;
	        cameraY = smoothCameraY;
	        viewX = cameraX2 + 88;
	        viewY = smoothCameraY + 110;
        }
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
