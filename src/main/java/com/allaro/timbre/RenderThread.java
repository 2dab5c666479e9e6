/*
 * Runs a drawing thread that renders a pitch meter onto a SurfaceHolder: a background, markings,
 * corner bolts, logos, a screen drawn green or black, note and pitch images, and an index needle
 * rotated by a smoothed angle. loadBitmaps picks one of three bitmap sets from the view size and
 * orientation, scales fixed layout regions to the view, centers them with offsets, and then calls
 * loadNoteBitmaps. It must finish before drawFrame runs, because drawFrame uses note, pitch and
 * the layout drawables directly. The run loop throttles to maxFps, records frame times, polls the
 * shared PitchState for a new reading, and draws while the view's resizePending flag is set. The
 * holder object is the lock that loading, drawing and stopping share, so a frame is not drawn
 * while loadBitmaps or loadNoteBitmaps is replacing bitmaps.
 */
package com.allaro.timbre;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import com.allaro.timbre.state.PitchState;
import com.allaro.timbre.state.Region;
import com.allaro.timbre.tuning.PitchMath;

/**
 * Owns the render loop together with every bitmap and layout value it draws. The constructor only
 * prepares state: bitmaps arrive through loadBitmaps, and drawing starts when the thread is
 * started.
 */
public class RenderThread extends Thread {
	/**
	 * Shared reading source obtained from MainScreen. Its active flag marks a reading that has not
	 * yet been consumed; updateFromState copies the values and clears the flag.
	 */
	PitchState state;

	/**
	 * Supplies context, orientation, threadReady, visible and resizePending. This thread reads the
	 * orientation and resizePending flag and writes threadReady and visible.
	 */
	final GraphicsView view;
	/**
	 * Used twice: run skips any pass whose instant rate exceeds it, and it is passed with the
	 * measured rate to smoother.process.
	 */
	private final double maxFps;
	/**
	 * Length of the frameTimes ring. getFrameRate averages over historySize - 1 intervals.
	 */
	private final int historySize;

	private final double gain;
	/**
	 * Compared against the same angle that is passed to Canvas.rotate, which takes degrees, so
	 * this is a needle deflection in degrees.
	 */
	private final double tolerance;

	/**
	 * Copies of the latest reading. Only deviation feeds the needle, as the smoother's target.
	 */
	private double frequency, deviation;
	private int noteIndex, pitchIndex; // -1: no pitch

	/**
	 * Turns the target deviation into the per-frame needle angle, using the measured frame rate.
	 */
	private VuMeter smoother;

	/**
	 * Volatile because stopRendering can be called from other threads while run reads the flag on
	 * each pass.
	 */
	private volatile boolean running;
	/**
	 * Millisecond uptimes of recent frames, oldest first. All slots start at 0, which the rate
	 * methods see until the buffer fills.
	 */
	private double frameTimes[];
	/**
	 * Supplies the canvas each frame and also serves as the lock for drawing, bitmap loading and
	 * stopping.
	 */
	private SurfaceHolder holder;

	private BitmapDrawable background;
	private BitmapDrawable markings;
	private BitmapDrawable index;
	private BitmapDrawable screenGreen;
	private BitmapDrawable screenBlack;
	private BitmapDrawable boltTopLeft;
	private BitmapDrawable boltTopRight;
	private BitmapDrawable boltBottomLeft;
	private BitmapDrawable boltBottomRight;
	private BitmapDrawable logoBottom;
	private BitmapDrawable logoTop;

	/**
	 * Reloaded on each new reading. Both use noteArea as their bounds and are drawn on top of each
	 * other.
	 */
	private BitmapDrawable note;
	private BitmapDrawable pitch;

	private Paint paint;

	/**
	 * Centering offsets in view pixels, plus the bitmap-set index returned by PitchMath.indexFor
	 * (1 and 2 pick the larger sets, and anything else picks the 480x800 set).
	 */
	private int offsetX, offsetY, layoutMode;
	/**
	 * Factor from full-size region coordinates to view pixels, set by PitchMath.minScale in
	 * loadBitmaps.
	 */
	private double scale;

	// These are the areas that the bitmaps will be drawn in. They are given
	// in full-size bitmap coordinates and scaled to the view in loadBitmaps.
	private Region markingsArea, indexArea, screenArea, noteArea, logoTopArea, logoBottomArea, boltTopLeftArea, boltTopRightArea, boltBottomLeftArea, boltBottomRightArea;

	public RenderThread(GraphicsView view, SurfaceHolder holder) {
		super();

		this.view = view;
		// With 20 entries getFrameRate averages 19 intervals.
		this.historySize = 20; // number of old frame times to keep
		// An instant rate counts as over the limit only when it is strictly above 80, so frames
		// start at least 12.5 ms apart: 1000 / 12.5 = 80 is allowed.
		this.maxFps = 80;
		this.gain = 2; // 200%
		// Within ±1.276 degrees of the needle's rest angle, and with a known pitch, drawFrame
		// shows the green screen.
		this.tolerance = 1.276; // needle angle within which the screen turns green

		this.frequency = 0;
		this.deviation = 0;

		// current note (0-11) and pitch (0-10) indices, or -1 for no pitch
		this.noteIndex = -1;
		this.pitchIndex = -1;

		this.holder = holder;
		running = true;

		// Zero-filled, so the first getInstantFps call divides 1000 by the whole uptime and the
		// first frame is never skipped.
		frameTimes = new double[historySize];

		state = MainScreen.getSharedState();
		// Must exist before initFromState, which sets both its level and its target.
		smoother = new VuMeter();

		// Must come after state and smoother are assigned, since it reads the one and writes
		// the other.
		initFromState();

		// Initialize paint for a text object.
		paint = new Paint();
		// Text settings only. drawFrame draws bitmaps and does not use this paint.
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(30);
	}

	// ============================================================================
	/**
	 * Loads the set of bitmaps appropriate for the given view size and
	 * orientation (0: portrait, 1: landscape).
	 */
	// ============================================================================
	final void loadBitmaps(int width, int height) {
		// Holding the holder lock keeps the run loop from drawing while these fields are being
		// replaced, since run draws inside the same lock.
		synchronized (holder) {
			Resources res = view.context.getResources();

			int keyLogoBottom = 0, keyBoltBottomRight = 0, keyBoltBottomLeft = 0, keyBoltTopRight = 0, keyBoltTopLeft = 0, keyIndex = 0, keyScreenBlack = 0, keyScreenGreen = 0, keyMarkings = 0, keyBackground = 0, keyLogoTop = 0;
			// The returned index selects the resource set below and is stored for loadNoteBitmaps,
			// which must pick the note images from the same set.
			layoutMode = PitchMath.indexFor(width, height, view.orientation);
			switch (layoutMode) {
			// In each set only the landscape branch assigns keyLogoTop, because the portrait
			// layout has no top logo.
			case 1: // 840x1400 bitmap set
				if (view.orientation == 0) { // portrait
					keyLogoBottom = R.drawable.logo_bottom_840x1400_portrait;
					keyBoltBottomRight = R.drawable.bolts_bottom_right_840x1400_portrait;
					keyBoltBottomLeft = R.drawable.bolts_bottom_left_840x1400_portrait;
					keyBoltTopRight = R.drawable.bolts_top_right_840x1400_portrait;
					keyBoltTopLeft = R.drawable.bolts_top_left_840x1400_portrait;
					keyIndex = R.drawable.index_840x1400_portrait;
					keyScreenBlack = R.drawable.screen_black_840x1400_portrait; // black
					keyScreenGreen = R.drawable.screen_green_840x1400_portrait; // green
					keyMarkings = R.drawable.markings_and_text_840x1400_portrait;
					keyBackground = R.drawable.background_840x1400_portrait;
				} else if (view.orientation == 1) { // landscape
					keyLogoBottom = R.drawable.logo_bottom_1400x840_landscape;
					keyBoltBottomRight = R.drawable.bolts_bottom_right_1400x840_landscape;
					keyBoltBottomLeft = R.drawable.bolts_bottom_left_1400x840_landscape;
					keyBoltTopRight = R.drawable.bolts_top_right_1400x840_landscape;
					keyBoltTopLeft = R.drawable.bolts_top_left_1400x840_landscape;
					keyIndex = R.drawable.index_1400x840_landscape;
					keyScreenBlack = R.drawable.screen_black_1400x840_landscape; // black
					keyScreenGreen = R.drawable.screen_green_1400x840_landscape; // green
					keyMarkings = R.drawable.markings_and_text_1400x840_landscape;
					keyBackground = R.drawable.background_1400x840_landscape;
					keyLogoTop = R.drawable.logo_top_1400x840_landscape;
				}
				break;
			case 2: // 1680x2800 bitmap set
				if (view.orientation == 0) {
					keyLogoBottom = R.drawable.logo_bottom_1680x2800_portrait;
					keyBoltBottomRight = R.drawable.bolts_bottom_right_1680x2800_portrait;
					keyBoltBottomLeft = R.drawable.bolts_bottom_left_1680x2800_portrait;
					keyBoltTopRight = R.drawable.bolts_top_right_1680x2800_portrait;
					keyBoltTopLeft = R.drawable.bolts_top_left_1680x2800_portrait;
					keyIndex = R.drawable.index_1680x2800_portrait;
					keyScreenBlack = R.drawable.screen_black_1680x2800_portrait; // black
					keyScreenGreen = R.drawable.screen_green_1680x2800_portrait; // green
					keyMarkings = R.drawable.markings_and_text_1680x2800_portrait;
					keyBackground = R.drawable.background_1680x2800_portrait;
				} else if (view.orientation == 1) {
					keyLogoBottom = R.drawable.logo_bottom_2800x1680_landscape;
					keyBoltBottomRight = R.drawable.bolts_bottom_right_2800x1680_landscape;
					keyBoltBottomLeft = R.drawable.bolts_bottom_left_2800x1680_landscape;
					keyBoltTopRight = R.drawable.bolts_top_right_2800x1680_landscape;
					keyBoltTopLeft = R.drawable.bolts_top_left_2800x1680_landscape;
					keyIndex = R.drawable.index_2800x1680_landscape;
					keyScreenBlack = R.drawable.screen_black_2800x1680_landscape; // black
					keyScreenGreen = R.drawable.screen_green_2800x1680_landscape; // green
					keyMarkings = R.drawable.markings_and_text_2800x1680_landscape;
					keyBackground = R.drawable.background_2800x1680_landscape;
					keyLogoTop = R.drawable.logo_top_2800x1680_landscape;
				}
				break;
			// Any index other than 1 or 2 falls through to the smallest set.
			case 0: // 480x800 bitmap set
			default:
				if (view.orientation == 0) {
					keyLogoBottom = R.drawable.logo_bottom_480x800_portrait;
					keyBoltBottomRight = R.drawable.bolts_bottom_right_480x800_portrait;
					keyBoltBottomLeft = R.drawable.bolts_bottom_left_480x800_portrait;
					keyBoltTopRight = R.drawable.bolts_top_right_480x800_portrait;
					keyBoltTopLeft = R.drawable.bolts_top_left_480x800_portrait;
					keyIndex = R.drawable.index_480x800_portrait;
					keyScreenBlack = R.drawable.screen_black_480x800_portrait; // black
					keyScreenGreen = R.drawable.screen_green_480x800_portrait; // green
					keyMarkings = R.drawable.markings_and_text_480x800_portrait;
					keyBackground = R.drawable.background_480x800_portrait;
				} else if (view.orientation == 1) {
					keyLogoBottom = R.drawable.logo_bottom_800x480_landscape;
					keyBoltBottomRight = R.drawable.bolts_bottom_right_800x480_landscape;
					keyBoltBottomLeft = R.drawable.bolts_bottom_left_800x480_landscape;
					keyBoltTopRight = R.drawable.bolts_top_right_800x480_landscape;
					keyBoltTopLeft = R.drawable.bolts_top_left_800x480_landscape;
					keyIndex = R.drawable.index_800x480_landscape;
					keyScreenBlack = R.drawable.screen_black_800x480_landscape; // black
					keyScreenGreen = R.drawable.screen_green_800x480_landscape; // green
					keyMarkings = R.drawable.markings_and_text_800x480_landscape;
					keyBackground = R.drawable.background_800x480_landscape;
					keyLogoTop = R.drawable.logo_top_800x480_landscape;
				}
				break;
			}

			// Scale factor and centering offsets for this view size.
			scale = PitchMath.minScale(width, height, layoutMode, view.orientation);
			// The offsets are added to most bounds below, which centers the scaled layout inside
			// the view.
			int[] pair = PitchMath.centerOffsets(width, height, layoutMode, scale, view.orientation);
			offsetX = pair[0];
			offsetY = pair[1];

			// Each Region takes a start and start-plus-size pair, horizontal first and then
			// vertical. The bottom bolts' second pair reaching 2722 in portrait and 1621 in
			// landscape shows that the second pair is vertical. These are the same for all three
			// sets and are then scaled.
			if (view.orientation == 0) {
				markingsArea = new Region(62, 62 + 1557, 646, 646 + 524);
				// The last two values serve as the rotation pivot in drawFrame: 838 = 812 + 52 / 2
				// is the index's horizontal center, and 2091 lies near its bottom end at 2118, so
				// the needle swings about its lower end.
				indexArea = new Region(812, 812 + 52, 862, 862 + 1256, 838.0, 2090.9997679999997);
				screenArea = new Region(492, 492 + 690, 0, 0 + 648);
				noteArea = new Region(656, 656 + 364, 154, 154 + 364);
				logoBottomArea = new Region(571, 571 + 547, 2276, 2276 + 296);
				boltTopLeftArea = new Region(83, 83 + 96, 82, 82 + 95);
				boltTopRightArea = new Region(1497, 1497 + 96, 82, 82 + 95);
				boltBottomLeftArea = new Region(83, 83 + 96, 2627, 2627 + 95);
				boltBottomRightArea = new Region(1497, 1497 + 96, 2627, 2627 + 95);
			} else if (view.orientation == 1) {
				markingsArea = new Region(1392, 1392 + 1179, 211, 211 + 403);
				// Same pivot rule in landscape: 1981 = 1961 + 40 / 2, with 1294 near the bottom at
				// 1314.
				indexArea = new Region(1961, 1961 + 40, 376, 376 + 938, 1981.0, 1293.999964);
				screenArea = new Region(258, 258 + 996, 286, 286 + 998);
				noteArea = new Region(399, 399 + 720, 425, 425 + 720);
				logoBottomArea = new Region(1075, 1075 + 647, 1429, 1429 + 81);
				// Only landscape defines this region. In portrait it is neither rebuilt, scaled,
				// loaded nor drawn.
				logoTopArea = new Region(1173, 1173 + 498, 80, 80 + 130);
				boltTopLeftArea = new Region(63, 63 + 96, 63, 63 + 95);
				boltTopRightArea = new Region(2637, 2637 + 96, 63, 63 + 95);
				boltBottomLeftArea = new Region(63, 63 + 96, 1526, 1526 + 95);
				boltBottomRightArea = new Region(2637, 2637 + 96, 1526, 1526 + 95);
			}

			// Scale the areas to the view's resolution
			PitchMath.applyScale(markingsArea, scale, layoutMode, view.orientation);
			PitchMath.applyScale(indexArea, scale, layoutMode, view.orientation);
			PitchMath.applyScale(screenArea, scale, layoutMode, view.orientation);
			PitchMath.applyScale(noteArea, scale, layoutMode, view.orientation);
			PitchMath.applyScale(logoBottomArea, scale, layoutMode, view.orientation);
			PitchMath.applyScale(boltTopLeftArea, scale, layoutMode, view.orientation);
			PitchMath.applyScale(boltTopRightArea, scale, layoutMode, view.orientation);
			PitchMath.applyScale(boltBottomLeftArea, scale, layoutMode, view.orientation);
			PitchMath.applyScale(boltBottomRightArea, scale, layoutMode, view.orientation);
			// logoTopArea is skipped in portrait because its region is only built in landscape.
			if (view.orientation == 1)
				PitchMath.applyScale(logoTopArea, scale, layoutMode, view.orientation);
			// load the memory-hungry bitmaps
			try {
				// The background alone is scaled to the whole view, so it fills the margins that
				// centering leaves around the other images.
				Bitmap backgroundBM = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, keyBackground), width, height, true);
				background = new BitmapDrawable(res, backgroundBM);

				// Each part is decoded at its resource size and then scaled to its area's view
				// size, so its pixel size matches the bounds set below.
				Bitmap markingsBM = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, keyMarkings), markingsArea.getWidth(),
						markingsArea.getHeight(), true);
				markings = new BitmapDrawable(res, markingsBM);

				Bitmap indexBM = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, keyIndex), indexArea.getWidth(), indexArea.getHeight(),
						true);
				index = new BitmapDrawable(res, indexBM);

				Bitmap screenBlackBM = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, keyScreenBlack), screenArea.getWidth(),
						screenArea.getHeight(), true); // save for reuse
				screenBlack = new BitmapDrawable(res, screenBlackBM); // save for
																		// reuse

				Bitmap screenGreenBM = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, keyScreenGreen), screenArea.getWidth(),
						screenArea.getHeight(), true); // save for reuse
				screenGreen = new BitmapDrawable(res, screenGreenBM); // save for
																		// reuse

				Bitmap boltTopLeftBM = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, keyBoltTopLeft), boltTopLeftArea.getWidth(),
						boltTopLeftArea.getHeight(), true);
				boltTopLeft = new BitmapDrawable(res, boltTopLeftBM);

				Bitmap boltTopRightBM = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, keyBoltTopRight), boltTopRightArea.getWidth(),
						boltTopRightArea.getHeight(), true);
				boltTopRight = new BitmapDrawable(res, boltTopRightBM);

				Bitmap boltBottomLeftBM = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, keyBoltBottomLeft),
						boltBottomLeftArea.getWidth(), boltBottomLeftArea.getHeight(), true);
				boltBottomLeft = new BitmapDrawable(res, boltBottomLeftBM);

				Bitmap boltBottomRightBM = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, keyBoltBottomRight),
						boltBottomRightArea.getWidth(), boltBottomRightArea.getHeight(), true);
				boltBottomRight = new BitmapDrawable(res, boltBottomRightBM);

				Bitmap logoBottomBM = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, keyLogoBottom), logoBottomArea.getWidth(),
						logoBottomArea.getHeight(), true);
				logoBottom = new BitmapDrawable(res, logoBottomBM);

				// The top logo exists only in landscape, matching the guards in the region and
				// bounds steps.
				if (view.orientation == 1) {
					Bitmap logoTopBM = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, keyLogoTop), logoTopArea.getWidth(),
							logoTopArea.getHeight(), true);
					logoTop = new BitmapDrawable(res, logoTopBM);
				}
			} catch (OutOfMemoryError ex) {
				// now we're in trouble
				notifyOutOfMemory();
				// After a decode fails, the method returns before any bounds are set, before
				// threadReady is set and before the note bitmaps load. The run loop then ends at
				// its next check of running.
				stopRendering();
				return;
			}

			// set areas
			background.setBounds(0, 0, width, height);
			// Centered parts get the region position plus the centering offset. The screen,
			// markings, index and logos all follow this rule.
			markings.setBounds(markingsArea.getLeft() + offsetX, markingsArea.getTop() + offsetY, markingsArea.getRight() + offsetX,
					markingsArea.getBottom() + offsetY);
			index.setBounds(indexArea.getLeft() + offsetX, indexArea.getTop() + offsetY, indexArea.getRight() + offsetX,
					indexArea.getBottom() + offsetY);
			screenBlack.setBounds(screenArea.getLeft() + offsetX, screenArea.getTop() + offsetY, screenArea.getRight() + offsetX,
					screenArea.getBottom() + offsetY);
			screenGreen.setBounds(screenArea.getLeft() + offsetX, screenArea.getTop() + offsetY, screenArea.getRight() + offsetX,
					screenArea.getBottom() + offsetY);
			// The bolts do not follow the centering. Top-left gets no offset, and the others get
			// twice the offset on the axis where they sit at the far side. Each bolt therefore
			// moves one offset outward, toward its view corner, compared with the centered parts.
			boltTopLeft.setBounds(boltTopLeftArea.getLeft(), boltTopLeftArea.getTop(), boltTopLeftArea.getRight(), boltTopLeftArea.getBottom());
			boltTopRight.setBounds(boltTopRightArea.getLeft() + offsetX * 2, boltTopRightArea.getTop(), boltTopRightArea.getRight() + offsetX * 2,
					boltTopRightArea.getBottom());
			boltBottomLeft.setBounds(boltBottomLeftArea.getLeft(), boltBottomLeftArea.getTop() + offsetY * 2, boltBottomLeftArea.getRight(),
					boltBottomLeftArea.getBottom() + offsetY * 2);
			boltBottomRight.setBounds(boltBottomRightArea.getLeft() + offsetX * 2, boltBottomRightArea.getTop() + offsetY * 2,
					boltBottomRightArea.getRight() + offsetX * 2, boltBottomRightArea.getBottom() + offsetY * 2);
			logoBottom.setBounds(logoBottomArea.getLeft() + offsetX, logoBottomArea.getTop() + offsetY, logoBottomArea.getRight() + offsetX,
					logoBottomArea.getBottom() + offsetY);
			if (view.orientation == 1) {
				logoTop.setBounds(logoTopArea.getLeft() + offsetX, logoTopArea.getTop() + offsetY, logoTopArea.getRight() + offsetX,
						logoTopArea.getBottom() + offsetY);
			}

			// Set only after every layout drawable has bounds, so the view sees the flag only once
			// the layout is complete.
			view.threadReady = true;

			// Must come last because it reads layoutMode, noteArea and the offsets computed above.
			loadNoteBitmaps();
		}
	}

	// ============================================================================
	/**
	 * This is the method that actually draws stuff.
	 */
	// ============================================================================
	private void drawFrame(Canvas canvas) {
		synchronized (holder) {
			// Advances the smoother one step per drawn frame, scaled by the averaged frame rate,
			// and returns the needle angle in degrees.
			float pitchAngle = smoother.process(getFrameRate(), maxFps);

			// Painter's order: each later draw covers the earlier ones, so the background goes
			// first and the needle goes last.
			background.draw(canvas);
			markings.draw(canvas);

			boltTopLeft.draw(canvas);
			boltTopRight.draw(canvas);
			boltBottomLeft.draw(canvas);
			boltBottomRight.draw(canvas);
			logoBottom.draw(canvas);
			if (view.orientation == 1) {
				logoTop.draw(canvas);
			}

			// Both conditions are needed. With pitchIndex at -1 the screen stays black even when
			// the smoothed needle rests inside the tolerance.
			if (Math.abs(pitchAngle) <= tolerance && pitchIndex != -1) {
				screenGreen.draw(canvas);
			} else {
				screenBlack.draw(canvas);
			}
			// Same bounds, so the pitch image is drawn over the note image in the same area.
			note.draw(canvas);
			pitch.draw(canvas);

			// The rotation applies to everything drawn after it, so it comes after all fixed parts
			// and affects only the index. The pivot is the region's stored pivot shifted by the
			// centering offset.
			canvas.rotate(pitchAngle, (float) indexArea.getOffsetX() + offsetX, (float) indexArea.getOffsetY() + offsetY);

			index.draw(canvas);
		}
	}

	// ============================================================================
	/**
	 * Sets whether the render loop keeps running.
	 *
	 * @param running
	 *            false to stop the render loop
	 */
	// ============================================================================
	private void setRunning(boolean running) {
		this.running = running;
	}

	// ============================================================================
	/**
	 * Loads the note bitmaps.
	 */
	// ============================================================================
	private void loadNoteBitmaps() {
		// This runs again for every new reading from updateFromState, not only on layout
		// changes. Both images are decoded and scaled from resources each time.
		synchronized (holder) {
			Resources res = view.context.getResources();
			// Each key is chosen from the layoutMode that loadBitmaps stored and the current
			// orientation, so this must not run before loadBitmaps has set layoutMode.
			int noteKey = 0, pitchKey = 0;

			switch (layoutMode) {
			case 1: // 840x1400 bitmap set
				if (view.orientation == 0) {
					// noteIndex 0 to 11 selects one of twelve note images in the order listed.
					switch (noteIndex) {
					case 0:
						noteKey = R.drawable.note_a_840x1400_portrait;
						break;
					case 1:
						noteKey = R.drawable.note_a_sharp_840x1400_portrait;
						break;
					case 2:
						noteKey = R.drawable.note_b_840x1400_portrait;
						break;
					case 3:
						noteKey = R.drawable.note_c_840x1400_portrait;
						break;
					case 4:
						noteKey = R.drawable.note_c_sharp_840x1400_portrait;
						break;
					case 5:
						noteKey = R.drawable.note_d_840x1400_portrait;
						break;
					case 6:
						noteKey = R.drawable.note_d_sharp_840x1400_portrait;
						break;
					case 7:
						noteKey = R.drawable.note_e_840x1400_portrait;
						break;
					case 8:
						noteKey = R.drawable.note_f_840x1400_portrait;
						break;
					case 9:
						noteKey = R.drawable.note_f_sharp_840x1400_portrait;
						break;
					case 10:
						noteKey = R.drawable.note_g_840x1400_portrait;
						break;
					case 11:
						noteKey = R.drawable.note_g_sharp_840x1400_portrait;
						break;
					// -1 and any value outside 0 to 11 fall back to the "none" image, so an
					// unexpected index still shows something.
					case -1:
					default:
						noteKey = R.drawable.note_none_840x1400_portrait;
						break;
					}

					// pitchIndex 0 to 10 selects one of eleven pitch images. As with notes, -1 and
					// any other value use the "none" image.
					switch (pitchIndex) {
					case 0:
						pitchKey = R.drawable.pitch_0_840x1400_portrait;
						break;
					case 1:
						pitchKey = R.drawable.pitch_1_840x1400_portrait;
						break;
					case 2:
						pitchKey = R.drawable.pitch_2_840x1400_portrait;
						break;
					case 3:
						pitchKey = R.drawable.pitch_3_840x1400_portrait;
						break;
					case 4:
						pitchKey = R.drawable.pitch_4_840x1400_portrait;
						break;
					case 5:
						pitchKey = R.drawable.pitch_5_840x1400_portrait;
						break;
					case 6:
						pitchKey = R.drawable.pitch_6_840x1400_portrait;
						break;
					case 7:
						pitchKey = R.drawable.pitch_7_840x1400_portrait;
						break;
					case 8:
						pitchKey = R.drawable.pitch_8_840x1400_portrait;
						break;
					case 9:
						pitchKey = R.drawable.pitch_9_840x1400_portrait;
						break;
					case 10:
						pitchKey = R.drawable.pitch_10_840x1400_portrait;
						break;
					case -1:
					default:
						pitchKey = R.drawable.pitch_none_840x1400_portrait;
						break;
					}
				} else if (view.orientation == 1) {
					switch (noteIndex) {
					case 0:
						noteKey = R.drawable.note_a_1400x840_landscape;
						break;
					case 1:
						noteKey = R.drawable.note_a_sharp_1400x840_landscape;
						break;
					case 2:
						noteKey = R.drawable.note_b_1400x840_landscape;
						break;
					case 3:
						noteKey = R.drawable.note_c_1400x840_landscape;
						break;
					case 4:
						noteKey = R.drawable.note_c_sharp_1400x840_landscape;
						break;
					case 5:
						noteKey = R.drawable.note_d_1400x840_landscape;
						break;
					case 6:
						noteKey = R.drawable.note_d_sharp_1400x840_landscape;
						break;
					case 7:
						noteKey = R.drawable.note_e_1400x840_landscape;
						break;
					case 8:
						noteKey = R.drawable.note_f_1400x840_landscape;
						break;
					case 9:
						noteKey = R.drawable.note_f_sharp_1400x840_landscape;
						break;
					case 10:
						noteKey = R.drawable.note_g_1400x840_landscape;
						break;
					case 11:
						noteKey = R.drawable.note_g_sharp_1400x840_landscape;
						break;
					case -1:
					default:
						noteKey = R.drawable.note_none_1400x840_landscape;
						break;
					}

					switch (pitchIndex) {
					case 0:
						pitchKey = R.drawable.pitch_0_1400x840_landscape;
						break;
					case 1:
						pitchKey = R.drawable.pitch_1_1400x840_landscape;
						break;
					case 2:
						pitchKey = R.drawable.pitch_2_1400x840_landscape;
						break;
					case 3:
						pitchKey = R.drawable.pitch_3_1400x840_landscape;
						break;
					case 4:
						pitchKey = R.drawable.pitch_4_1400x840_landscape;
						break;
					case 5:
						pitchKey = R.drawable.pitch_5_1400x840_landscape;
						break;
					case 6:
						pitchKey = R.drawable.pitch_6_1400x840_landscape;
						break;
					case 7:
						pitchKey = R.drawable.pitch_7_1400x840_landscape;
						break;
					case 8:
						pitchKey = R.drawable.pitch_8_1400x840_landscape;
						break;
					case 9:
						pitchKey = R.drawable.pitch_9_1400x840_landscape;
						break;
					case 10:
						pitchKey = R.drawable.pitch_10_1400x840_landscape;
						break;
					case -1:
					default:
						pitchKey = R.drawable.pitch_none_1400x840_landscape;
						break;
					}
				}
				break;

			case 2: // 1680x2800 bitmap set
				if (view.orientation == 0) {
					switch (noteIndex) {
					case 0:
						noteKey = R.drawable.note_a_1680x2800_portrait;
						break;
					case 1:
						noteKey = R.drawable.note_a_sharp_1680x2800_portrait;
						break;
					case 2:
						noteKey = R.drawable.note_b_1680x2800_portrait;
						break;
					case 3:
						noteKey = R.drawable.note_c_1680x2800_portrait;
						break;
					case 4:
						noteKey = R.drawable.note_c_sharp_1680x2800_portrait;
						break;
					case 5:
						noteKey = R.drawable.note_d_1680x2800_portrait;
						break;
					case 6:
						noteKey = R.drawable.note_d_sharp_1680x2800_portrait;
						break;
					case 7:
						noteKey = R.drawable.note_e_1680x2800_portrait;
						break;
					case 8:
						noteKey = R.drawable.note_f_1680x2800_portrait;
						break;
					case 9:
						noteKey = R.drawable.note_f_sharp_1680x2800_portrait;
						break;
					case 10:
						noteKey = R.drawable.note_g_1680x2800_portrait;
						break;
					case 11:
						noteKey = R.drawable.note_g_sharp_1680x2800_portrait;
						break;
					case -1:
					default:
						noteKey = R.drawable.note_none_1680x2800_portrait;
						break;
					}

					switch (pitchIndex) {
					case 0:
						pitchKey = R.drawable.pitch_0_1680x2800_portrait;
						break;
					case 1:
						pitchKey = R.drawable.pitch_1_1680x2800_portrait;
						break;
					case 2:
						pitchKey = R.drawable.pitch_2_1680x2800_portrait;
						break;
					case 3:
						pitchKey = R.drawable.pitch_3_1680x2800_portrait;
						break;
					case 4:
						pitchKey = R.drawable.pitch_4_1680x2800_portrait;
						break;
					case 5:
						pitchKey = R.drawable.pitch_5_1680x2800_portrait;
						break;
					case 6:
						pitchKey = R.drawable.pitch_6_1680x2800_portrait;
						break;
					case 7:
						pitchKey = R.drawable.pitch_7_1680x2800_portrait;
						break;
					case 8:
						pitchKey = R.drawable.pitch_8_1680x2800_portrait;
						break;
					case 9:
						pitchKey = R.drawable.pitch_9_1680x2800_portrait;
						break;
					case 10:
						pitchKey = R.drawable.pitch_10_1680x2800_portrait;
						break;
					case -1:
					default:
						pitchKey = R.drawable.pitch_none_1680x2800_portrait;
						break;
					}
				} else if (view.orientation == 1) {
					switch (noteIndex) {
					case 0:
						noteKey = R.drawable.note_a_2800x1680_landscape;
						break;
					case 1:
						noteKey = R.drawable.note_a_sharp_2800x1680_landscape;
						break;
					case 2:
						noteKey = R.drawable.note_b_2800x1680_landscape;
						break;
					case 3:
						noteKey = R.drawable.note_c_2800x1680_landscape;
						break;
					case 4:
						noteKey = R.drawable.note_c_sharp_2800x1680_landscape;
						break;
					case 5:
						noteKey = R.drawable.note_d_2800x1680_landscape;
						break;
					case 6:
						noteKey = R.drawable.note_d_sharp_2800x1680_landscape;
						break;
					case 7:
						noteKey = R.drawable.note_e_2800x1680_landscape;
						break;
					case 8:
						noteKey = R.drawable.note_f_2800x1680_landscape;
						break;
					case 9:
						noteKey = R.drawable.note_f_sharp_2800x1680_landscape;
						break;
					case 10:
						noteKey = R.drawable.note_g_2800x1680_landscape;
						break;
					case 11:
						noteKey = R.drawable.note_g_sharp_2800x1680_landscape;
						break;
					case -1:
					default:
						noteKey = R.drawable.note_none_2800x1680_landscape;
						break;
					}

					switch (pitchIndex) {
					case 0:
						pitchKey = R.drawable.pitch_0_2800x1680_landscape;
						break;
					case 1:
						pitchKey = R.drawable.pitch_1_2800x1680_landscape;
						break;
					case 2:
						pitchKey = R.drawable.pitch_2_2800x1680_landscape;
						break;
					case 3:
						pitchKey = R.drawable.pitch_3_2800x1680_landscape;
						break;
					case 4:
						pitchKey = R.drawable.pitch_4_2800x1680_landscape;
						break;
					case 5:
						pitchKey = R.drawable.pitch_5_2800x1680_landscape;
						break;
					case 6:
						pitchKey = R.drawable.pitch_6_2800x1680_landscape;
						break;
					case 7:
						pitchKey = R.drawable.pitch_7_2800x1680_landscape;
						break;
					case 8:
						pitchKey = R.drawable.pitch_8_2800x1680_landscape;
						break;
					case 9:
						pitchKey = R.drawable.pitch_9_2800x1680_landscape;
						break;
					case 10:
						pitchKey = R.drawable.pitch_10_2800x1680_landscape;
						break;
					case -1:
					default:
						pitchKey = R.drawable.pitch_none_2800x1680_landscape;
						break;
					}
				}
				break;

			case 0: // 480x800 bitmap set
			default:
				if (view.orientation == 0) {
					switch (noteIndex) {
					case 0:
						noteKey = R.drawable.note_a_480x800_portrait;
						break;
					case 1:
						noteKey = R.drawable.note_a_sharp_480x800_portrait;
						break;
					case 2:
						noteKey = R.drawable.note_b_480x800_portrait;
						break;
					case 3:
						noteKey = R.drawable.note_c_480x800_portrait;
						break;
					case 4:
						noteKey = R.drawable.note_c_sharp_480x800_portrait;
						break;
					case 5:
						noteKey = R.drawable.note_d_480x800_portrait;
						break;
					case 6:
						noteKey = R.drawable.note_d_sharp_480x800_portrait;
						break;
					case 7:
						noteKey = R.drawable.note_e_480x800_portrait;
						break;
					case 8:
						noteKey = R.drawable.note_f_480x800_portrait;
						break;
					case 9:
						noteKey = R.drawable.note_f_sharp_480x800_portrait;
						break;
					case 10:
						noteKey = R.drawable.note_g_480x800_portrait;
						break;
					case 11:
						noteKey = R.drawable.note_g_sharp_480x800_portrait;
						break;
					case -1:
					default:
						noteKey = R.drawable.note_none_480x800_portrait;
						break;
					}

					switch (pitchIndex) {
					case 0:
						pitchKey = R.drawable.pitch_0_480x800_portrait;
						break;
					case 1:
						pitchKey = R.drawable.pitch_1_480x800_portrait;
						break;
					case 2:
						pitchKey = R.drawable.pitch_2_480x800_portrait;
						break;
					case 3:
						pitchKey = R.drawable.pitch_3_480x800_portrait;
						break;
					case 4:
						pitchKey = R.drawable.pitch_4_480x800_portrait;
						break;
					case 5:
						pitchKey = R.drawable.pitch_5_480x800_portrait;
						break;
					case 6:
						pitchKey = R.drawable.pitch_6_480x800_portrait;
						break;
					case 7:
						pitchKey = R.drawable.pitch_7_480x800_portrait;
						break;
					case 8:
						pitchKey = R.drawable.pitch_8_480x800_portrait;
						break;
					case 9:
						pitchKey = R.drawable.pitch_9_480x800_portrait;
						break;
					case 10:
						pitchKey = R.drawable.pitch_10_480x800_portrait;
						break;
					case -1:
					default:
						pitchKey = R.drawable.pitch_none_480x800_portrait;
						break;
					}
				} else if (view.orientation == 1) {
					switch (noteIndex) {
					case 0:
						noteKey = R.drawable.note_a_800x480_landscape;
						break;
					case 1:
						noteKey = R.drawable.note_a_sharp_800x480_landscape;
						break;
					case 2:
						noteKey = R.drawable.note_b_800x480_landscape;
						break;
					case 3:
						noteKey = R.drawable.note_c_800x480_landscape;
						break;
					case 4:
						noteKey = R.drawable.note_c_sharp_800x480_landscape;
						break;
					case 5:
						noteKey = R.drawable.note_d_800x480_landscape;
						break;
					case 6:
						noteKey = R.drawable.note_d_sharp_800x480_landscape;
						break;
					case 7:
						noteKey = R.drawable.note_e_800x480_landscape;
						break;
					case 8:
						noteKey = R.drawable.note_f_800x480_landscape;
						break;
					case 9:
						noteKey = R.drawable.note_f_sharp_800x480_landscape;
						break;
					case 10:
						noteKey = R.drawable.note_g_800x480_landscape;
						break;
					case 11:
						noteKey = R.drawable.note_g_sharp_800x480_landscape;
						break;
					case -1:
					default:
						noteKey = R.drawable.note_none_800x480_landscape;
						break;
					}

					switch (pitchIndex) {
					case 0:
						pitchKey = R.drawable.pitch_0_800x480_landscape;
						break;
					case 1:
						pitchKey = R.drawable.pitch_1_800x480_landscape;
						break;
					case 2:
						pitchKey = R.drawable.pitch_2_800x480_landscape;
						break;
					case 3:
						pitchKey = R.drawable.pitch_3_800x480_landscape;
						break;
					case 4:
						pitchKey = R.drawable.pitch_4_800x480_landscape;
						break;
					case 5:
						pitchKey = R.drawable.pitch_5_800x480_landscape;
						break;
					case 6:
						pitchKey = R.drawable.pitch_6_800x480_landscape;
						break;
					case 7:
						pitchKey = R.drawable.pitch_7_800x480_landscape;
						break;
					case 8:
						pitchKey = R.drawable.pitch_8_800x480_landscape;
						break;
					case 9:
						pitchKey = R.drawable.pitch_9_800x480_landscape;
						break;
					case 10:
						pitchKey = R.drawable.pitch_10_800x480_landscape;
						break;
					case -1:
					default:
						pitchKey = R.drawable.pitch_none_800x480_landscape;
						break;
					}
				}
				break;
			}

			// load the memory-hungry bitmaps
			try {
				// Both images are scaled to noteArea's size, which is why they can share one set
				// of bounds.
				Bitmap noteBM = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, noteKey), noteArea.getWidth(), noteArea.getHeight(),
						true);
				note = new BitmapDrawable(res, noteBM);

				Bitmap pitchBM = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, pitchKey), noteArea.getWidth(), noteArea.getHeight(),
						true);
				pitch = new BitmapDrawable(res, pitchBM);
			} catch (OutOfMemoryError ex) {
				// On failure the previous note and pitch drawables stay assigned, and the loop is
				// told to stop.
				notifyOutOfMemory();
				stopRendering();
				return;
			}

			// Same centering offset as the other centered parts.
			note.setBounds(noteArea.getLeft() + offsetX, noteArea.getTop() + offsetY, noteArea.getRight() + offsetX, noteArea.getBottom() + offsetY);
			pitch.setBounds(noteArea.getLeft() + offsetX, noteArea.getTop() + offsetY, noteArea.getRight() + offsetX, noteArea.getBottom() + offsetY);

			// Set at the end of every successful load, including the first one triggered from
			// loadBitmaps.
			view.visible = true;
		}
	}

	// ============================================================================
	/**
	 * Drops the references to the layout bitmaps.
	 */
	// ============================================================================
	final synchronized void releaseBitmaps() {
		// Only the layout drawables are dropped. Note and pitch are kept. loadBitmaps must run
		// again before drawFrame, which draws these without null checks.
		background = markings = index = screenBlack = screenGreen = null;
		boltTopLeft = boltTopRight = boltBottomLeft = boltBottomRight = logoBottom = logoTop = null;
	}

	// ============================================================================
	/**
	 * Returns the frame rate based on the recording time of the frames.
	 *
	 * @return The frame rate as frames per second.
	 */
	// ============================================================================
	private double getFrameRate() {
		// Average rate over the ring: with frames 12.5 ms apart, span = 19 × 12.5 = 237.5 ms, the
		// average is 12.5 ms and the result is 80 fps. Until 20 frames are recorded the oldest
		// slot is still 0, so the span covers the whole uptime and the rate comes out far below
		// the real one.
		double totalTime = (frameTimes[frameTimes.length - 1] - frameTimes[0]);
		double averageDt = totalTime / (frameTimes.length - 1);
		return 1000.0 / averageDt;
	}

	// ============================================================================
	/**
	 * Gets the FPS based on the single most recent frame, just the difference
	 * in millisecond time since the last frame was recorded.
	 */
	// ============================================================================
	private double getInstantFps() {
		// Time since the last recorded frame, not since the last pass. If the last frame was at
		// 1000 ms, a pass at 1010 gives 100 fps and is skipped, while one at 1013 gives about 77
		// fps and draws. A gap of 0 gives infinity, which is also skipped.
		double dt = (SystemClock.uptimeMillis() - frameTimes[frameTimes.length - 1]);
		return 1000.0 / dt;
	}

	// ============================================================================
	/**
	 * Records the current time as the latest frame time.
	 */
	// ============================================================================
	private void recordFrameTime() {
		// Shifts every entry one slot toward the front, dropping the oldest, so the newest time
		// always sits in the last slot where both rate methods read it.
		for (int i = 0; i < frameTimes.length - 1; i++) {
			frameTimes[i] = frameTimes[i + 1];
		}
		frameTimes[frameTimes.length - 1] = SystemClock.uptimeMillis();
	}

	// ============================================================================
	/**
	 * Updates fields from the shared state when it holds a new value.
	 */
	// ============================================================================
	private synchronized void updateFromState() {
		// A reading is taken only while the active flag is set, so frames between readings keep
		// the current indices, bitmaps and smoother target.
		if (state.getActive()) {
			frequency = state.getFrequency();
			deviation = state.getCents();

			noteIndex = state.getNoteIndex();
			pitchIndex = state.getOctave();
			// Reloads the note and pitch bitmaps on each accepted reading. run calls this while
			// holding the holder lock, which loadNoteBitmaps takes again (reentrant).
			loadNoteBitmaps();

			state.setActive(false); // accept ready value only once
			// Only the target moves, so the needle eases toward the new deviation over the
			// following frames instead of jumping.
			smoother.setTarget(deviation);
		}
	}

	// ============================================================================
	/**
	 * Initializes fields from the shared state (on startup).
	 */
	// ============================================================================
	private void initFromState() {
		// Unlike updateFromState, this ignores the active flag and loads no bitmaps. That is fine
		// at construction, since loadBitmaps later loads the note images for these indices.
		frequency = state.getFrequency();
		deviation = state.getCents();

		noteIndex = state.getNoteIndex();
		pitchIndex = state.getOctave();

		// Level and target get the same value, so the smoother starts settled on the stored
		// deviation.
		smoother.setLevel(deviation);
		smoother.setTarget(deviation);
	}

	// ============================================================================
	/**
	 * Reports the out-of-memory condition on the UI thread.
	 */
	// ============================================================================
	private synchronized void notifyOutOfMemory() {
		// Posts the dialog to the UI thread through Activity.runOnUiThread, since this is called
		// from whichever thread was loading bitmaps.
		MainScreen.getActivity().runOnUiThread(new OutOfMemoryDialog(this));
	}

	// ============================================================================
	/**
	 * Request that drawing stop.
	 */
	// ============================================================================
	public void stopRendering() {
		// Taking the holder lock makes this wait for any frame or bitmap load in progress. The
		// loop then exits at its next check of running.
		synchronized (holder) {
			setRunning(false);
		}
	}

	// ============================================================================
	/**
	 * Performs the drawing, called internally in a loop by the thread.
	 */
	// ============================================================================
	@Override
	public void run() {
		Canvas canvas;

		// Re-read on every pass, so a stop request takes effect before the next frame.
		while (running) {
			// A skipped pass records no time, so the next pass measures from the same last frame.
			if (getInstantFps() > maxFps) // skip this frame
				continue;

			canvas = null;
			try {
				// Locking the canvas before taking the holder monitor lets stopRendering and
				// loading proceed while this waits for the surface.
				canvas = holder.lockCanvas(null);
				synchronized (holder) {
					// Recorded before the reading and the drawing, so both rate methods measure
					// from the start of this frame.
					recordFrameTime();
					updateFromState();
					// drawFrame runs only while view.resizePending is set. When it is not set,
					// readings are still consumed and frame times still recorded.
					if (view.resizePending) {
						drawFrame(canvas);
					}
				}
			} finally {
				if (canvas != null) {
					// In the finally block, so the canvas is posted and released even if drawing
					// throws.
					holder.unlockCanvasAndPost(canvas); // commit and release
				}
			}
		}
	}
}
