/*
 * Runs the sketch's real setup(), draw() and event handlers, then checks its fields and pixels
 * against values worked out by hand. start() runs setup() and then replaces the sketch's input
 * with an AudioInput on a proxy device, capturing the listener so level() can push constant
 * buffers. Audio only reaches the timeline, recording and rings when frames() runs draw() after
 * level(). Drags set the mouse fields for one frame, while clicks, wheel turns and keys go through
 * postEvent() and are checked straight after.
 */
import static org.junit.Assert.*;
import static processing.core.PConstants.LEFT;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;

import org.junit.Before;
import org.junit.Test;

import ddf.minim.AudioInput;
import ddf.minim.AudioListener;
import ddf.minim.spi.AudioOut;
import ddf.minim.spi.AudioStream;
import processing.core.PGraphicsJava2D;
import processing.core.PVector;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

//The sketch's own setup(), draw() and handlers, run under Xvfb on a Java2D renderer (no OpenGL),
//with a line-in whose buffers the test sets (no microphone).
public class makoo_previewTest {

	/**
	 * Overrides the three-argument size() to build an off-screen Java2D graphics of that size and
	 * set width and height directly, so draw() and get() work without a window.
	 */
	static class Sketch extends makoo_preview {
		public void size(int w, int h, String renderer) {
			g = new PGraphicsJava2D(); g.setParent(this); g.setSize(w, h); g.beginDraw(); width = w; height = h;
		}
	}

	Sketch sketch;
	AudioListener line; //what the line-in hands its buffers to

	@Before
	public void start() {
		sketch = new Sketch();
		sketch.setup();
		// The proxy answers only these four methods and returns null for the rest; bufferSize 1024
		// matches the arrays level() fills, and setAudioListener is how the AudioInput registers
		// itself, captured into line.
		Object device = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { AudioStream.class, AudioOut.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "bufferSize": return 1024;
					case "getFormat": return new AudioFormat(44100, 16, 2, true, false);
					case "getControls": return new Control[0];
					case "setAudioListener": line = (AudioListener) args[0];
					}
					return null;
				});
		// Set after setup(), so every later draw() reads this input.
		sketch.in = new AudioInput((AudioStream) device, (AudioOut) device);
	}

	/**
	 * Gives each channel a flat signal of one level; start() must already have captured line.
	 */
	void level(float left, float right) {
		float[] l = new float[1024], r = new float[1024];
		Arrays.fill(l, left);
		Arrays.fill(r, right);
		line.samples(l, r);
	}

	/**
	 * frameCount is raised before each draw(), because the timeline slot and the
	 * every-second-frame recording depend on it.
	 */
	void frames(int n) {
		for (int i = 0; i < n; i++) {
			sketch.frameCount++;
			sketch.draw();
		}
	}

	/**
	 * Holds the mouse down for exactly one frame, since only draw() reads these fields.
	 */
	void drag(int x, int y, int px, int py) {
		sketch.mousePressed = true;
		sketch.mouseX = x; sketch.mouseY = y; sketch.pmouseX = px; sketch.pmouseY = py;
		frames(1);
		sketch.mousePressed = false;
	}

	void click(int x, int y) {
		for (int action : new int[] { MouseEvent.PRESS, MouseEvent.RELEASE, MouseEvent.CLICK })
			sketch.postEvent(new MouseEvent(null, 0, action, 0, x, y, LEFT, 1));
	}

	void key(char k) {
		// Posts only a release, with k as both key and keyCode.
		sketch.postEvent(new KeyEvent(null, 0, KeyEvent.RELEASE, 0, k, k));
	}

	float timelineValue() {
		// The timeline is a 640-slot ring indexed by frameCount.
		return sketch.waveformValues[sketch.frameCount % 640];
	}

	@Test
	public void setupLoadsImagesAndShowsTheSliders() {
		assertEquals(640, sketch.sfondo.width);
		assertEquals(80, sketch.buttons.height);
		frames(1);
		sketch.loadPixels();
		assertEquals(sketch.colorLogoGreenBottom, sketch.get(200, 598)); //the radius slider, under the buttons strip
	}

	@Test
	public void liveInputIsDrawnAcrossTheTopScaledByVolume() {
		level(0.02f, 0);
		frames(1);
		sketch.loadPixels();
		assertTrue(sketch.brightness(sketch.get(300, 77)) > 240); //70 + 0.02 * 500 * 0.7
		assertEquals(0, sketch.brightness(sketch.get(300, 70)), 0);
	}

	@Test
	public void timelineIsTheTenFrameAverageOfTheLevel() {
		level(0.01f, 0.01f);
		frames(1);
		assertEquals(0, timelineValue(), 0); //the newest level enters the window after the mean
		frames(10);
		// After ten more frames the window holds only this level, so the mean is 1023 × 0.02 × 0.7
		// × 5 ≈ 71.61.
		assertEquals(1023 * 0.02f * 0.7f * 5f, timelineValue(), 0.01f);
		sketch.loadPixels();
		int column = (sketch.recStart + sketch.recEnd) / 2;
		assertEquals(sketch.colorLogoGreenBottom, sketch.get(column, 102)); //the recording span
		// The next frame is 640, where the timeline wraps; everything is expected to reset.
		sketch.frameCount = 639;
		frames(1);
		for (float v : sketch.waveformValues) assertEquals(0, v, 0);
		assertEquals(0, sketch.recEnd);
	}

	@Test
	public void everySecondFrameRecordsOnePointUntilFifty() {
		level(0.01f, 0.01f);
		frames(20);
		// Twenty frames record ten points, one on each even frame.
		assertEquals(10, sketch.pointsRecordCounter);
		frames(100);
		assertFalse(sketch.recording);
		float[] recorded = sketch.points.clone();
		assertEquals(1023 * 0.02f * 0.7f * 10 / 2, recorded[49], 0.01f);
		for (int i = 0; i < 50; i++) {
			PVector v = sketch.ringSection[i];
			// Point i sits at angle i·2π/50 with radius point × 0.2 + 10, so 71.61 gives about
			// 24.3.
			assertEquals(recorded[i] * 0.2f + 10f, v.mag(), 0.01f);
			assertEquals(Math.cos(i * Math.PI * 2 / 50), v.x / v.mag(), 0.001);
		}
		// Once fifty points are in, a louder level must leave them unchanged.
		level(0.05f, 0.05f);
		frames(20);
		assertArrayEquals(recorded, sketch.points, 0);
	}

	@Test
	public void torusRevolvesTheSectionWithItsTwist() {
		level(0.01f, 0.01f);
		frames(20);
		key('2');
		assertEquals(200, sketch.rings.length);
		for (int j = 0; j < 50; j++) {
			PVector s = sketch.ringSection[j], quarter = sketch.rings[50].sectionPoints[j]; //a quarter turn: half a twist of two
			assertEquals(0, quarter.x, 0.01f);
			assertEquals(-s.y, quarter.y, 0.01f);
			// Ring 50 of 200 is a quarter turn about the 150 centre radius, so the section's x
			// becomes depth.
			assertEquals(-(150 - s.x), quarter.z, 0.01f);
		}
		key('s');
		frames(1); //drawn with stroke
	}

	@Test
	public void draggingTheMiddleTurnsTheTorusWithinNinetyDegrees() {
		drag(400, 300, 336, 300);
		assertEquals(0.1f, sketch.rotX, 0.0001f);
		drag(400, 500, 400, 210);
		// A 290 px vertical drag is expected to stop at -0.25.
		assertEquals(-0.25f, sketch.rotY, 0);
		drag(400, 560, 300, 560); //below the band
		assertEquals(0.1f, sketch.rotX, 0.0001f);
	}

	@Test
	public void wheelZoomsATenthANotchWithinLimits() {
		sketch.postEvent(new MouseEvent(null, 0, MouseEvent.WHEEL, 0, 320, 330, LEFT, 2));
		// Two notches from 1 give 0.8; -40 notches would give 4.8 but stop at 3.
		assertEquals(0.8f, sketch.zoom, 0.0001f);
		sketch.postEvent(new MouseEvent(null, 0, MouseEvent.WHEEL, 0, 320, 330, LEFT, -40));
		assertEquals(3f, sketch.zoom, 0);
	}

	@Test
	public void draggingARadiusKnobRebuildsTheSection() {
		drag(130, 598, 130, 598);
		drag(130, 598, 130, 598); //a knob rebuilds before draw() reads its value: the second frame has it
		// x=130 is 30 px into a 120 px track over 1..100, giving 25.75.
		assertEquals(1 + 30f / 120 * 99, sketch.sectionBaseCircleRadius, 0.001f);
		assertEquals(sketch.sectionBaseCircleRadius, sketch.ringSection[7].mag(), 0.001f);
		assertEquals(sketch.sectionBaseCircleRadius + 150, sketch.rings[0].sectionPoints[0].x, 0.001f);
	}

	@Test
	public void volumeSliderSetsTheGainAndBumpinessDoesNot() {
		drag(490, 20, 490, 20);
		// 70 px along a 0.1..2.0 track gives about 1.208.
		assertEquals(0.1f + 70f / 120 * 1.9f, sketch.volume, 0.001f);
		drag(300, 598, 300, 598);
		assertEquals(0.1f + 70f / 120 * 1.9f, sketch.volume, 0.001f);
		level(0.01f, 0.01f);
		frames(11);
		// The timeline scales by this volume where the default run used 0.7.
		assertEquals(1023 * 0.02f * sketch.volume * 5f, timelineValue(), 0.01f);
	}

	@Test
	public void bottomButtonsClearAndToggleStroke() {
		level(0.01f, 0.01f);
		frames(120);
		click(40, 600);
		assertEquals(0, sketch.pointsRecordCounter);
		for (float p : sketch.points) assertEquals(0, p, 0);
		frames(20);
		assertEquals(10, sketch.pointsRecordCounter);
		assertTrue(sketch.recording);
		click(600, 600);
		assertTrue(sketch.strokeDisplay);
		click(600, 600);
		assertFalse(sketch.strokeDisplay);
	}

	@Test
	public void keysClearToggleStrokeAndRebuild() {
		level(0.01f, 0.01f);
		frames(20);
		key(' ');
		assertEquals(0, sketch.pointsRecordCounter);
		for (float p : sketch.points) assertEquals(0, p, 0);
		key('s');
		assertTrue(sketch.strokeDisplay);
		// System.out is swapped to capture the message and restored in finally so later tests
		// print normally.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			key('x');
		} finally {
			System.setOut(out);
		}
		assertEquals("unrecognized key", printed.toString().trim());
		// Cleared points are all zero, so each radius is 0 × 0.2 + 10.
		assertEquals(10f, sketch.ringSection[0].mag(), 0.001f); //rebuilt from the cleared points
	}

	@Test
	public void whatAKeySetsStaysAfterAFrame() {
		key('3');
		key('+');
		key('+');
		key('*');
		// A frame runs before the checks, so draw() must keep what the keys set.
		frames(1);
		assertEquals(3, sketch.ringTwists);
		assertEquals(20f, sketch.sectionBaseCircleRadius, 0);
		assertEquals(0.24f, sketch.bumpiness, 0.0001f);
		assertEquals(20f, sketch.ringSection[0].mag(), 0.001f);
	}
}
