/*
 * Checks LayerManager on small scenes of rectangle layers whose ids also set their order: adding
 * keeps the layers sorted by id, a taken id is refused with an exception, autoClear drops only
 * spent auto-clear layers, changeZOrder moves a layer to a free id, and nextFreeId picks the id
 * after the first run. The helpers build a scene and read the ids back by position, so each
 * assertion compares the manager's index order with the expected ascending ids.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import engine.Layer;
import engine.LayerManager;

/** The rules of engine.LayerManager that every scene rests on. */
public class LayerManagerTest {
	/**
	 * The id given is both the name suffix and the id that getId later returns in ids(); only
	 * autoClear differs between the layers the tests build.
	 */
	static Layer layer(int id, boolean autoClear) {
		return new Layer("L" + id, Layer.TYPE_RECT, new Integer(0), 176, 204, id, autoClear);
	}

	static LayerManager scene(int... ids) throws Exception {
		LayerManager m = new LayerManager();
		for (int id : ids)
			m.addLayer(layer(id, false));
		return m;
	}

	/**
	 * findById with false is used here as a lookup by position 0 to getCount() - 1, so the array
	 * lists the ids in the manager's own order.
	 */
	static int[] ids(LayerManager m) {
		int[] ids = new int[m.getCount()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = m.findById(i, false).getId();
		return ids;
	}

	@Test
	public void addKeepsLayersSortedAndGrows() throws Exception {
		LayerManager m = scene(7, 1, 3, 5, 9, 2, 8);
		assertArrayEquals(new int[] { 1, 2, 3, 5, 7, 8, 9 }, ids(m));
	}

	@Test
	public void aTakenIdIsRefusedAndLeavesTheSceneAsItWas() throws Exception {
		LayerManager m = scene(1, 3);
		try {
			m.addLayer(layer(3, false));
			fail("a taken id was added");
		} catch (Exception expected) {
		}
		assertArrayEquals(new int[] { 1, 3 }, ids(m));
	}

	@Test
	public void removeInactiveDropsOnlySpentAutoClearLayers() throws Exception {
		LayerManager m = new LayerManager();
		Layer spent = layer(1, true), spent2 = layer(2, true), kept = layer(3, false), live = layer(4, true);
		for (Layer l : new Layer[] { spent, spent2, kept, live })
			m.addLayer(l);
		// Only a layer that is auto-clear and has been shown goes: 1 and 2 are dropped, 3 stays
		// because it is not auto-clear, and 4 stays because it was never shown.
		spent.show(true, 0);
		spent2.show(true, 0);
		kept.show(true, 0);
		m.autoClear();
		assertArrayEquals(new int[] { 3, 4 }, ids(m));
	}

	@Test
	public void changeZOrderMovesTheLayerAndRefusesATakenId() throws Exception {
		LayerManager m = scene(1, 4, 6, 9);
		// Moving 9 to the free id 3 re-sorts to 1, 3, 4, 6; then 1 moves to 5. Moving onto the
		// taken 6, or moving the absent 2, returns false and changes nothing.
		assertTrue(m.changeZOrder(9, 3));
		assertArrayEquals(new int[] { 1, 3, 4, 6 }, ids(m));
		assertTrue(m.changeZOrder(1, 5));
		assertArrayEquals(new int[] { 3, 4, 5, 6 }, ids(m));
		assertFalse(m.changeZOrder(3, 6));
		assertFalse(m.changeZOrder(2, 7));
		assertArrayEquals(new int[] { 3, 4, 5, 6 }, ids(m));
	}

	@Test
	public void nextFreeIdFollowsTheFirstRunOfIds() throws Exception {
		// Traced: an empty scene gives 1; {3} gives 4; {1, 2, 3, 7} stops after the run 1 to 3 and
		// gives 4, not 8; {3, 4} gives 5.
		assertEquals(1, new LayerManager().nextFreeId());
		assertEquals(4, scene(3).nextFreeId());
		assertEquals(4, scene(1, 2, 3, 7).nextFreeId());
		assertEquals(5, scene(3, 4).nextFreeId());
	}
}
