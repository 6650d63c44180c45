import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void startReachesMainMenu() throws Exception {
		GameCanvas c = Phone.start();
		assertTrue(Phone.waitFor(() -> c.getState() == 7 && Phone.layer("menu") != null));
	}
}
