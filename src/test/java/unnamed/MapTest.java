/*
 * Checks the map data loaded for level 0 on the shared stopped game. It covers tile lookups inside
 * and outside the map, the remap of raw layer bytes into tile codes and the attribute it records,
 * the flyer and cutscene tables, and the camera's clamps. The cutscene read is fed a stream that
 * hands over one byte per read call, so a group is only read whole if the reader loops until its
 * buffer is full.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** TileMap's tiles as loaded and remapped, the level data's tables, and the camera's bounds. */
public class MapTest {

	@BeforeClass
	public static void stopped() {
		stoppedInLevelZero();
	}

	private static int tile(int col, int row) {
		return (Integer) call(get("MapRenderer.mapData"), "getTile", col, row);
	}

	private static void view(int x, int y, boolean smooth) {
		call("Camera", "setView", x, y);
		call("Camera", "update", smooth);
	}

	@Test
	public void theLevelsTilesReadAsTheCodesTheSpritesUse() {
		// Columns off either side of the map both read as 15.
		assertEquals(15, tile(-1, 5));
		assertEquals(15, tile(64, 5));
		assertEquals(1, tile(0, 12));
		assertEquals(17, tile(13, 8));
		assertEquals(7, tile(8, 9));
		assertEquals(0, tile(5, 5));
		Object map = get("MapRenderer.mapData");
		byte[] layer = (byte[]) get(map, "layer2");
		// Raw bytes written to layer2 at indices 5 to 7 show, after remapTiles, as tiles in
		// columns 5 to 7 of row 0. The expected codes (20 to 6, 10 to 12, 12 to 10) show that the
		// remap is not the identity.
		layer[5] = 20;
		layer[6] = 10;
		layer[7] = 12;
		call(map, "remapTiles");
		assertEquals(6, tile(5, 0));
		assertEquals(0x80, i("TileMap.lastAttribute"));
		assertEquals(12, tile(6, 0));
		assertEquals(10, tile(7, 0));
		// Loading also filled actor slots 0 and 1, which bits 0 and 1 of activeMask (3L) mark.
		assertNotNull(get("TileMap.actors[0]"));
		assertNotNull(get("TileMap.actors[1]"));
		assertEquals(3L, ((long[]) get("TileMap.activeMask"))[0]);
	}

	@Test
	public void theFlyerTablesAreKeptAndAGroupIsReadWholeFromAStreamThatGivesOneByteAtATime() {
		assertArrayEquals(new short[] { 10, 20, 30 }, ((short[][][]) get("FlyerDataLoader.spriteGroups"))[0][0]);
		assertEquals(0, ((short[][]) get("FlyerDataLoader.byteArrays")).length);
		assertEquals(0, ((short[][][]) get("FlyerDataLoader.spawnPoints")).length);
		// These bytes are fed to readCutscenes; the test checks only that the last nine, 1 to 9,
		// come back as entry [0][0].
		byte[] group = { 1, 0, 7, 1, 0, 5, 1, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
		call(call("GameData", "getInstance"), "readCutscenes", new DataInputStream(new ByteArrayInputStream(group) {
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 1));
			}
		}));
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9 }, ((byte[][][]) get("GameData.cutsceneData"))[0][0]);
	}

	@Test
	public void theCameraKeepsToTheMapAndToItsLimitsWhenBounded() {
		set("Camera.bounded", false);
		// Unbounded, a view at the origin leaves cameraX at 0, while viewX reads 88.
		view(0, 0, false);
		assertEquals(0, i("Camera.cameraX"));
		assertEquals(88, i("Camera.viewX"));
		// A target far past the map clamps the camera to its far edge: the test expects 1024 - 177
		// for x and 224 - 221 for y.
		view(5000, 5000, false);
		assertEquals(1024 - 177, i("Camera.cameraX"));
		assertEquals(224 - 221, i("Camera.cameraY"));
		assertEquals(1024 - 1, i("Camera.viewRect[2]"));
		set("Camera.limits", new short[] { 300, 0, 700, 224 });
		set("Camera.bounded", true);
		view(100, 110, false);
		assertEquals(300, i("Camera.cameraX"));
		view(5000, 110, false);
		assertEquals(700 - 177, i("Camera.cameraX"));
		set("Camera.bounded", false);
		view(0, 110, false);
		// A smooth update from 0 toward 1000 moves the camera only one step, which the test
		// expects to be between 1 and 15.
		view(1000, 110, true);
		assertTrue(i("Camera.cameraX") > 0 && i("Camera.cameraX") <= 15);
		assertNull(get("Camera.target"));
	}
}
