/*
 * Keeps a 192x240 off-screen buffer that holds a wrapping patch of TileMap mapData's 16-pixel
 * tiles, and copies the 176x220 screen window out of it. update turns a camera position into tile
 * ranges and asks drawTiles for the whole range or only for newly exposed columns and rows.
 * drawTiles paints the layers through TileMap.actors. draw then copies the wrapped buffer in up to
 * four clipped pieces and adds the overlay image, plus directly drawn tiles in scaled mode.
 * setLevel and initBuffer must run before update or draw. In scaled mode camera positions are
 * mapped from mapData.scaledWidth/scaledHeight space into mapWidth/mapHeight space.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapRenderer{

    public static TileMap mapData;
    public static int bufferWidth , bufferHeight;
    public static Image bufferImage;
    public static Graphics bufferGraphics;

    /**
     * The inclusive tile range currently in the buffer; update compares each new range against it.
     */
    public static int lastTileX , lastTileEndX , lastTileY , lastTileEndY;
    public static boolean tilesVisible;

    public MapRenderer(TileMap TileMap) { mapData = TileMap; }
    public static boolean scaled;
    public static int mapWidth , mapHeight;



    /**
     * Width and height pairs per level, read at lev*2 and lev*2 + 1; every pair here is 464 by
     * 240.
     */
    public static short[] levelSizes = new short[]{
    		29*16,15*16,29*16,15*16,
    		29*16,15*16,29*16,15*16,
    		29*16,15*16,29*16,15*16,
    		29*16,15*16,29*16,15*16,
    		29*16,15*16,29*16,15*16,
    		29*16,15*16,29*16,15*16,
    		29*16,15*16,29*16,15*16,
    		29*16,15*16,29*16,15*16,
    		29*16,15*16,29*16,15*16,
    		29*16,15*16,29*16,15*16,
    		29*16,15*16,29*16,15*16,
    		29*16,15*16,29*16,15*16,
    };

    /**
     * Overlay bottom edge per level, indexed by lev, with one entry for each size pair above.
     */
    public static final short[] overYTable = new short[]{320,320,320,224,320,320,320,320,320,320,320,320,320,320,320,320,320,320,320,320,320,320,320,320};
    public static Image mapover;
    public static short overY;  
    public static short overX;
    public static int overoffset;
    
    public static byte LAYER_BASE = 0, LAYER_OVERLAY = 1, LAYER_OBJECT = 2;
    
    /**
     * Flag 2 or 4 selects scaled mode and loads this level's sizes and overlay height; otherwise
     * the overlay image is dropped, which also stops draw from showing it.
     */
    public static final void setLevel(int lev) {
    	if(GameCanvas.hasFlag((byte) 2) || GameCanvas.hasFlag((byte) 4)) {
	        scaled = true;
	        mapWidth = levelSizes[lev*2];
	        mapHeight = levelSizes[lev*2 + 1];
	        overY = overYTable[lev];
    	}
    	else
    	{
    		scaled = false;  
    		 MapRenderer.mapover = null;
    	}
    }
    
    /**
     * Flag 4 pins the overlay to the screen, and otherwise it scrolls with cameraY. Anchor 36 is
     * BOTTOM|LEFT and 40 is BOTTOM|RIGHT, so one loop places copies from the start point rightward
     * and the other places copies ending there leftward, covering the whole 176-pixel width.
     */
    public static final void drawOverlay(Graphics g) {
    	if(GameCanvas.hasFlag((byte) 2) || GameCanvas.hasFlag((byte) 4)) {
    		g.setClip(0,0,176,220);
	    	final int cam = GameCanvas.hasFlag((byte) 4)?0 : Camera.cameraY;
	    	// tile the overlay image across the screen in both directions
	    	for(int i = MapRenderer.overX + MapRenderer.overoffset; i <= 176; i += MapRenderer.mapover.getWidth() ) {
	    		g.drawImage(MapRenderer.mapover,i, MapRenderer.overY - cam,36);
	    	}
	    	 
	    	for(int i = MapRenderer.overX + MapRenderer.overoffset; i >= 0; i -= MapRenderer.mapover.getWidth()) {
	    		g.drawImage(MapRenderer.mapover,i, MapRenderer.overY - cam,40);
	    	}
    	}
    }
    


    /**
     * 192x240 is 12 by 15 tiles, exactly the range update keeps, which leaves room for partly
     * visible edge tiles around the 176x220 screen.
     */
    public static final void initBuffer() {
        bufferWidth = 192;
        bufferHeight = 240;
        bufferImage = Image.createImage(bufferWidth , bufferHeight);
        bufferGraphics = bufferImage.getGraphics();
    }

    public final void update(int cameraX , int cameraY , boolean immediate) {
        if (ActorTracker.skipIntro) return;

        if (scaled) {
        	// Proportional mapping, e.g. with scaledWidth 640 and mapWidth 464, cameraX 232
        	// becomes 232 * 288 / 464 = 144.
        	cameraX = cameraX * (mapWidth - 176) / (mapData.scaledWidth - 176);
        	cameraY = cameraY * (mapHeight - 220) / (mapData.scaledHeight + 1 - 220);
        }
        // Columns tX..tX+11 and rows tY..tY+14 are inclusive, giving 12 by 15 tiles, the buffer's
        // exact capacity.
        final int tX = cameraX / 16;
        final int tX2 = tX + 11;
        final int tY = cameraY / 16;
        final int tY2 = tY + 13 + 1;

        // After a full redraw the recorded range equals the new one, so the column and row checks
        // below find nothing to do.
        if (immediate) {
            drawTiles(tX, tY, tX2, tY2);
            lastTileX = tX;
            lastTileY = tY;
            lastTileEndX = tX2;
            lastTileEndY = tY2;
        }


        int sX,eX;

        // redraw only the columns that came into view
        if (lastTileX != tX || lastTileEndX != tX2) {
            // Moving right draws from one past the old end up to the new end; moving left draws
            // from the new start up to one before the old start. For example, 3..14 changing to
            // 4..15 draws column 15 only.
            if (lastTileX < tX) {
                sX = lastTileEndX + 1;
                eX = tX2;
            } else {
                sX = tX;
                eX = lastTileX - 1;
            }

            drawTiles(sX, tY, eX, tY2);

            lastTileX = tX;
            lastTileEndX = tX2;
        }

        int sY, eY;

        // redraw only the rows that came into view
        if (lastTileY != tY || lastTileEndY != tY2) {
            if (lastTileY < tY) {
                sY = lastTileEndY + 1;
                eY = tY2;
            } else {
                sY = tY;
                eY = lastTileY - 1;
            }

            drawTiles(tX, sY, tX2, eY);
            lastTileY = tY;
            lastTileEndY = tY2;
        }
    }
    
    /**
     * The range is clamped to the map. Buffer positions start at the tile's pixel position modulo
     * the buffer size and wrap as the loops advance, so each map tile always lands in the same
     * buffer cell.
     */
    public final void drawTiles(int startTileX , int startTileY  , int endTileX , int endTileY) {
        int imageX = 0 , imageY = 0;
        int value = 0;

        if (startTileX < 0) startTileX = 0;
        if (startTileY < 0) startTileY = 0;
        if (endTileX >= mapData.cols) endTileX = mapData.cols - 1;
        if (endTileY >= mapData.rows) endTileY = mapData.rows - 1;
        // the back buffer wraps around in both directions
        imageY = (startTileY * 16) % bufferHeight;
        final int skx = (startTileX * 16) % bufferWidth;
         
        for(int y = startTileY ; y <= endTileY; y++ ) {
            imageX = skx;
            for(int  x = startTileX ; x <= endTileX; x++ ) {
                    for(int i = 0 ; i < mapData.depth ; i++ ) {
                        final int t = y * mapData.cols + x;
                        final int _y = y;
                        if (i == LAYER_BASE) {
                            value = mapData.layer0[t];
                            // Values below -1 are masked to 0..255 (e.g. -56 becomes 200), while
                            // -1 stays the empty marker.
                            if (value < -1) {
                                value &= 0xff;
                            }
                        } else if (i == LAYER_OVERLAY) {
                            value = mapData.layer1[t];
                            if (value < -1) {
                                value &= 0xff;
                            }
                        } else if (i == LAYER_OBJECT) {
                            value = mapData.getTile(x, y);
                        }
                        
                        if (value >= 0) {
                            final byte actorType;
                            final int frame;
                            
                            // A layer 0 value picks a (prop, arg) pair in eventDataB, and prop
                            // picks an (actor type, frame) pair in eventDataA. For example, value
                            // 3 reads eventDataB[6] and [7], and prop 5 reads eventDataA[10] and
                            // [11].
                            if (i == 0) {
                                value <<= 1;
                                final byte prop = mapData.eventDataB[value];
                                final byte arg = mapData.eventDataB[value + 1];
                                value = prop & 0xff;
                                value <<= 1;
                                actorType = mapData.eventDataA[value];
                                value++;
                                frame = mapData.eventDataA[value] & 0xff;
                                TileMap.actors[actorType].draw(bufferGraphics,frame,imageX,imageY,20,arg);
                                
                            } else if (i == 1) {
                                // In scaled mode layer 1 is not buffered; drawTileObjects draws it
                                // straight to the screen instead.
                                if(!scaled) {
                                value <<= 1;
		            			final byte prop = mapData.secondaryDataB[value];
	                            final byte arg = mapData.secondaryDataB[value+1];
	                            value = prop & 0xff;
	                            value <<= 1;
	                            actorType = mapData.secondaryDataA[value];
	                            value++;
	                            frame = mapData.secondaryDataA[value];
	                            TileMap.actors[actorType].draw(bufferGraphics,frame&0xff,imageX,imageY,20,arg);                                }
                            } else if (i == 2) {
                                if (ActorTracker.cheatsEnabled) {
                                	this.drawMarker(value,imageX,imageY,_y);
                                }
                            }
                        } else {
                            // Empty base tiles are filled black so that stale content from the
                            // wrapped buffer does not show through.
                            if (i == 0) {
                                bufferGraphics.setColor(0);
                                bufferGraphics.setClip(imageX , imageY , 16 , 16);
                                bufferGraphics.fillRect(imageX , imageY , 16 , 16);
                            }
                        }
                    }

                imageX += 16;
                
                if (imageX >= bufferWidth) {
                    imageX -= bufferWidth;
                }

            }

            imageY += 16;

            if (imageY >= bufferHeight) {
                imageY -= bufferHeight;
            }
        }
    }


    public final void drawMarker(int value, int x , int y , int t){
        // Resets the clip, since the empty-tile path may have left a 16x16 clip. Codes 10 and 3
        // also print the tile row t.
        bufferGraphics.setClip(0 , 0 , bufferWidth , bufferHeight);

        switch(value){
	        case 1:
	            bufferGraphics.setColor(0x123456);
	            bufferGraphics.fillRect(x , y , 15, 15);
	            break;
	        case 10:
	            bufferGraphics.setColor(0x00ff00);
	            bufferGraphics.fillRect(x , y , 15, 15);
	            bufferGraphics.setColor(0);
	            bufferGraphics.drawString(String.valueOf(t),x,y,20);
	            break;
	        case 3:
	        case 17:
	            bufferGraphics.setColor(0xff);
	            bufferGraphics.fillRect(x , y , 15, 15);
	            if(value == 3) {
		        	 bufferGraphics.setColor(0);
		             bufferGraphics.drawString(String.valueOf(t),x,y,20);
	            }
	            break;
	        case 8:
	        case 9:
	            bufferGraphics.setColor(0xff0e06);
	            bufferGraphics.fillRect(x , y , 15, 15);
	            break;
	        case 4:
	        case 5:
	        case 6:
	            bufferGraphics.setColor(0x123);
	            bufferGraphics.fillRect(x , y , 15, 15);
	            break;
	        case 12:
	            bufferGraphics.setColor(0xffff06);
	            bufferGraphics.fillRect(x , y , 15, 15);
	            break;
        }
    }
    
    private int[] visitedIds = new int[30];
    public int visitedCount = 0;
    
    /**
     * The count is incremented before the store, so slot 0 is never written. The guard stops at a
     * count of 29, which allows up to 29 ids in slots 1..29; sprites with a negative flag or id
     * are ignored.
     */
    public final void addVisited(GameSprite sprite){
        if (sprite.visitFlag < 0 || visitedCount >= visitedIds.length - 1 || sprite.visitId < 0){
            return;
        }
        
        ++visitedCount;
        visitedIds[visitedCount] = sprite.visitId;
    }
    
    public final void draw(Graphics g , int cameraX , int cameraY){
        final int tX;
        final int tX2;

        // tX and tX2 are the buffer x positions of the screen's left and right edges; tX2 > tX
        // means the window does not wrap horizontally.
        if (scaled) {
            final int scaledX = cameraX * (mapWidth - 176) / (mapData.scaledWidth - 176);
            tX = scaledX % bufferWidth;
            tX2 = (scaledX + 176) % bufferWidth;
        } else {
            tX = cameraX % bufferWidth;
            tX2 = (cameraX + 176) % bufferWidth;
        }

        final int tY;
        int tY2 = 0;

        // In scaled mode y is not reduced modulo the buffer. From mapHeight - 220 on it is pinned
        // there and tY2 stays 0, which selects the split-row path with an empty second piece.
        if (scaled) {
            if (cameraY >= mapHeight - 220) {
                tY = mapHeight - 220;
            } else {
                tY = cameraY;
                tY2 = (cameraY + 220) % bufferHeight;
            }
        } else {
            tY = cameraY % bufferHeight;
            tY2 = (cameraY + 220) % bufferHeight;
        }

     // copy the wrapped back buffer to the screen in up to four pieces
     if (tilesVisible){
         // Example without scaling: cameraX 100 gives tX 100 and tX2 84, so buffer columns
         // 100..191 fill screen x 0..91 and buffer columns 0..83 fill screen x 92..175.
         if (tX2 > tX) {
        	 if (tY2 > tY) {
                    drawImageRegion(g , tX , tY , 176  , 220 , 0,0);
                } else {
                    drawImageRegion(g , tX , tY  , 176 , 220 - tY2,0,0);
                    drawImageRegion(g , tX , 0   , 176 , tY2,0,220 - tY2);
                }
            } else {
                if (tY2 > tY) {
                    drawImageRegion(g , tX , tY , 176  - tX2 , 220,0,0);
                    drawImageRegion(g , 0 , tY  , tX2 , 220,176 - tX2,0);
                } else {
                    drawImageRegion(g , tX , tY , 176  - tX2 , 220 - tY2,0,0);
                    drawImageRegion(g , tX , 0  , 176  - tX2 , tY2,0,220 - tY2);
                    drawImageRegion(g , 0  , tY , tX2 , 220   - tY2,176 - tX2,0);
                    drawImageRegion(g , 0  , 0  , tX2 , tY2,176 - tX2,220 - tY2);
                }
            }
         
  	}
         
        if (tilesVisible && mapover != null) {
        	this.drawOverlay(g);
        }

        if (scaled && tilesVisible) {
        	final short tileY = (short) (cameraY / 16);
            final short tileX = (short) (cameraX / 16);
        	final byte offsetY = (byte) (cameraY % 16);
            this.drawTileObjects(g,tileX,tileY,(byte) (cameraX % 16),offsetY);
        }
    }
    
    /**
     * Walks 12 by 14 tiles from the camera's tile and shifts each one left and up by the camera's
     * pixel offset within its tile. Rows above 0 and columns left of 0 are skipped, and iteration
     * stops at the map's last row and column.
     */
    private void drawTileObjects(Graphics g, int tileX, int tileY, int offsetX, int offsetY) {
    	final int tY = tileY, tY2 = tileY + 13;
    	final int tX = tileX, tX2 = tileX + 11;

    	        for (int y = tY; y <= tY2; y++) {
    	            if (y < 0) {
    	                continue;
    	            }
    	            if (y >= mapData.rows) {
    	                return;
    	            }

    	            for (int x = tX; x <= tX2; x++) {
    	                if (x < 0) {
    	                    continue;
    	                }
    	                if (x >= mapData.cols) {
    	                    break;
    	                }

    	                final int imageX = (x - tileX) * TileMap.scaleX - offsetX;
    	                final int imageY = (y - tileY) * TileMap.scaleY - offsetY;

    	                int value = mapData.layer0[y * mapData.cols + x];
    	                if (value != -1) {
    	                    value &= 0xff;
    	                }
    	                if (!scaled && value > -1) {
    	                    final byte prop = mapData.eventDataB[value << 1];
    	                    final byte arg = mapData.eventDataB[(value << 1) + 1];
    	                    int index = prop << 1;
    	                    final byte actorType = mapData.eventDataA[index++];
    	                    final byte frame = mapData.eventDataA[index];
    	                    TileMap.actors[actorType].draw(g,frame,imageX,imageY,20,arg);
    	                }

    	                int overlay = mapData.layer1[y * mapData.cols + x];
    	                if (overlay != -1) {
    	                    overlay &= 0xff;
    	                }
    	                if (overlay > -1) {
    	                    final int prop = mapData.secondaryDataB[overlay << 1] & 0xff;
    	                    final byte arg = mapData.secondaryDataB[(overlay << 1) + 1];
    	                    int index = prop << 1;
    	                    final byte actorType = mapData.secondaryDataA[index++];
    	                    final int frame = mapData.secondaryDataA[index] & 0xff;
    	                    TileMap.actors[actorType].draw(g,frame,imageX,imageY,20,arg);
    	                }
    	            }
    	        }
    	    }
     
    /**
     * Clipping to the destination rectangle and drawing the whole buffer, offset so that (srcX,
     * srcY) lands on (destX, destY), copies just that region; anchor 20 is TOP|LEFT.
     */
    public static final void drawImageRegion(Graphics g , int srcX , int srcY , int regionWidth  , int regionHeight , int destX , int destY){
        g.setClip(destX , destY , regionWidth  , regionHeight);
        g.drawImage(bufferImage , destX - srcX , destY - srcY , 20);
    }

    /**
     * Also resets the clip, so the black fill covers the whole buffer.
     */
    public static final void clearBuffer()
    {
        bufferGraphics.setColor(0);
        bufferGraphics.setClip(0 , 0, bufferWidth , bufferHeight);
        bufferGraphics.fillRect(0 ,0 , bufferWidth , bufferHeight );
    }
    
}
