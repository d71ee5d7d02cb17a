/*
 * Each test starts a fresh headless MIDlet through Phone, presses keys, and checks the canvas's
 * screen and fields, SexyBlocks's static registration fields and the urls the MIDlet asked to
 * open. The screens seen here are 0 title, 6 info, 9 registration, 10 download, 11 refused code
 * and 12 code entry. Tests that send a request or exit wait for closed() and then call restart(),
 * so later assertions read what was loaded back from the record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The menus, the registration steps, the download screen and exit, driven
 * by key presses while MicroEmulator runs the MIDlet headless.
 */
public class SexyBlocksTest {
	Phone phone;

	@Before
	public void start() {
		phone = new Phone();
	}

	@After
	public void stop() {
		phone.stop();
	}

	static BlockGameCanvas canvas() {
		return Phone.canvas();
	}

	// go from the title through the registration menu to the given step
	void reachStep(int step) {
		// Menu entry 2 opens registration at step 0; each FIRE there sends the current step and
		// closes the MIDlet, and a restart resumes one step further, so reachStep(2) makes two
		// round trips.
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		for (int i = 0; i < step; i++) {
			Phone.press(Phone.FIRE);
			assertTrue(phone.closed());
			phone.restart();
		}
	}

	@Test
	public void titleShowsPictureAndMenuWrapsBothWays() {
		assertEquals(0, canvas().screen);
		assertTrue(Phone.eventually(() -> Phone.shows(0x7FFFFF, canvas().height - 20, canvas().height)));
		assertEquals(0xFFFFFF, Phone.pixel(0, 0));

		// The five entries, 0 to 4, wrap around: LEFT from 0 goes to 4, and two RIGHTs from 4 give
		// 0 and then 1.
		int[] walk = {4, 3, 2, 1, 0, 4};
		for (int i = 0; i < walk.length; i++) {
			Phone.press(Phone.LEFT);
			assertEquals(walk[i], canvas().menuSelection);
		}
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		assertEquals(1, canvas().menuSelection);
	}

	@Test
	public void infoScrollsAndReturnsOnFireOrDirection() {
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		assertEquals(6, canvas().screen);
		int x = canvas().scrollX;
		assertTrue(Phone.eventually(() -> canvas().scrollX < x - 10));
		Phone.press(Phone.FIRE);
		assertEquals(0, canvas().screen);

		// The selection stays on Info, so FIRE reopens it, and a direction key leaves it as well.
		Phone.press(Phone.FIRE);
		Phone.press(Phone.DOWN);
		assertEquals(0, canvas().screen);
		assertEquals(1, canvas().menuSelection);
	}

	@Test
	public void newGameWhileUnregisteredOpensRegistration() {
		Phone.press(Phone.FIRE);
		assertEquals(9, canvas().screen);
		assertEquals(0, canvas().regStep);
	}

	@Test
	public void stepOneRequestsUrlWithDeviceCodeAndResumesAtStepTwo() {
		String device = SexyBlocks.deviceCode;
		assertEquals(15, device.length());
		reachStep(0);
		Phone.press(Phone.FIRE);

		assertEquals("http://www.games.example/wap/regj/step1.php?imei=" + device + "&id=j07&ref=0&rc=0", phone.lastUrl());
		assertTrue(phone.closed());

		// After the restart, the saved step 1 and the same device code are read back.
		phone.restart();
		assertEquals(9, canvas().screen);
		assertEquals(1, canvas().regStep);
		assertEquals(device, SexyBlocks.deviceCode);
	}

	@Test
	public void stepTwoSendsKeyDigitsAndMovesOnlyBetweenReachedSteps() {
		reachStep(1);
		// UP and DOWN move only between steps already reached: from 1, UP goes to 0, and two DOWNs
		// stop at 1.
		Phone.press(Phone.UP);
		assertEquals(0, canvas().regStep);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		assertEquals(1, canvas().regStep);

		Phone.press(Phone.FIRE);
		String url = phone.lastUrl();
		// The try value starts at index 69 (49 characters of prefix, 15 of device code and 5 of
		// &try=), so keyDigit2 is its second character, keyDigit3 its fifth and keyDigit1 its
		// seventh.
		assertTrue(url, url.startsWith("http://www.games.example/wap/regj/step2.php?imei=" + SexyBlocks.deviceCode + "&try="));
		assertTrue(url, url.endsWith("&id=j07&ref=0&rc=0"));
		assertEquals(SexyBlocks.keyDigit2, url.charAt(70) - '0');
		assertEquals(SexyBlocks.keyDigit3, url.charAt(73) - '0');
		assertEquals(SexyBlocks.keyDigit1, url.charAt(75) - '0');
		assertTrue(phone.closed());

		phone.restart();
		assertEquals(2, canvas().regStep);
	}

	@Test
	public void expiredCodeIsRefusedAndRegistrationStartsOver() {
		reachStep(2);
		// the code's 24 hours have run out, so whatever is entered is refused
		SexyBlocks.trialStart -= 25 * 3600 * 1000L;
		Phone.press(Phone.FIRE);
		assertEquals(12, canvas().screen);

		// The keys leave the digits 7, 1 and 1, with the cursor on field 3, where FIRE submits
		// them.
		Phone.press('7');
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.UP);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		assertEquals(3, canvas().regFieldIndex);
		Phone.press(Phone.FIRE);

		assertEquals(11, canvas().screen);
		assertEquals(0, canvas().registrationState);
		assertEquals(7, SexyBlocks.codeDigit1);
		assertEquals(1, SexyBlocks.codeDigit2);
		assertEquals(1, SexyBlocks.codeDigit3);

		// Leaving the refusal clears the digits, and step 0 is what a restart reads back.
		Phone.press(Phone.FIRE);
		assertEquals(0, canvas().screen);
		assertEquals(0, SexyBlocks.codeDigit1 + SexyBlocks.codeDigit2 + SexyBlocks.codeDigit3);
		phone.restart();
		assertEquals(0, canvas().screen);
		assertEquals(0, SexyBlocks.savedRegStep);
	}

	@Test
	public void downloadYesOpensWapSiteAndNoOrBackReturns() {
		for (int i = 0; i < 3; i++)
			Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		assertEquals(10, canvas().screen);
		// DOWN then FIRE answers no; FIRE alone answers yes, which opens the site and closes the
		// MIDlet.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(0, canvas().screen);

		Phone.press(Phone.FIRE);
		Phone.press(Phone.POUND);
		assertEquals(0, canvas().screen);

		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertEquals("http://www.games.example/wap.php?id=j07&ref=0&rc=0", phone.lastUrl());
		assertTrue(phone.closed());
	}

	@Test
	public void exitAndLeftSoftKeyRestartTrialSaveAndClose() {
		// trialStart is zeroed so the test can see exit write a new nonzero value, which a restart
		// reads back unchanged.
		SexyBlocks.trialStart = 0;
		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		assertTrue(phone.closed());
		long saved = SexyBlocks.trialStart;
		assertNotEquals(0, saved);

		phone.restart();
		assertEquals(saved, SexyBlocks.trialStart);
		SexyBlocks.trialStart = 0;
		Phone.press(canvas().softKeyLeft);
		assertTrue(phone.closed());
		assertNotEquals(0, SexyBlocks.trialStart);
	}
}
