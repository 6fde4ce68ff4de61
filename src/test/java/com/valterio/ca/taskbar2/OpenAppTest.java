package com.valterio.ca.taskbar2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class OpenAppTest extends AppTestCase {

	@Test
	public void firstStartFillsTheDatabaseAndOpensTheTutorial() throws Exception {
		Main main = startMain().get();
		assertEquals("Camera,Mail,Notes,Taskbar", rows("select label from apps order by label"));
		assertNotNull(nextStarted(main));
		TaskbarView view = startTaskbar();
		assertNotNull(view);
	}
}
