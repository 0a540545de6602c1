/*
 * Shows a horizontal carousel of items, each with an image, title, wrapped description and URL,
 * drawn as tilted, shaded cards with mirrored reflections under a fixed-point perspective
 * projection. Positions are 16.16 fixed-point slot numbers. Keys, drags and taps set targetPos;
 * update eases scrollPos toward it and refreshes the labels when the centered item changes; render
 * places each visible item by its distance from scrollPos. The parallel arrays sized in readDatum
 * must exist before createDefaultScene and start use them, and stop frees the images and labels
 * that start and createDefaultScene build again. Selecting the centered item opens its URL.
 */
package app.screen;

import android.content.Intent;
import android.net.Uri;

import geom.FixedMatrix;
import geom.Matrix;
import mojo.Assets;
import mojo.Base;
import mojo.DataReader;
import mojo.Drawable;
import mojo.Graphics;
import mojo.Platform;
import mojo.RenderState;
import mojo.TextureRegion;
import mojo.Engine;
import app.runtime.RuntimeBase;
import app.ui.Fonts;
import app.text.Font;
import app.text.TextLabel;
import app.ui.RootWidget;
import app.ui.WidgetGroup;

public final class CarouselScreen extends BaseScreen
{
	/**
	 * Positions use 16.16 fixed point: FIX_UNIT (65536) is one whole slot, so pos >> FIX_SHIFT is
	 * the slot and pos & 0xffff the fraction toward the next one.
	 */
	private static final int FIX_SHIFT = 16;
	private static final int FIX_UNIT = 1 << FIX_SHIFT;

	/**
	 * Parallel arrays, all of length count from readDatum and indexed by item; images holds loaded
	 * regions between start and stop and null entries otherwise.
	 */
	public int[] imageIds;
	public TextureRegion[] images;
	public String[] ids;
	public String[] titles;
	public String[] descriptions;
	public String[] urls;
	/**
	 * Compared in readDatum with each item id to pick the item centered first.
	 */
	public String savedKey;
	/**
	 * Index whose title and description the labels show; -1 forces the next update to set them.
	 */
	public int currentIndex = -1;
	/**
	 * Vertical distance from the title to the subtitle, the two fonts' line heights added.
	 */
	public int labelGap;
	/**
	 * Scroll position when the current press began, or -1 when no carousel drag is active; the
	 * pointer methods test it to decide whether to hand events to the base screen.
	 */
	public int dragStartScroll;
	/**
	 * Shown and wanted positions in fixed-point slots, kept within 0 to (count - 1) units; a
	 * release rounds targetPos to a whole slot.
	 */
	public int scrollPos;
	public int targetPos;
	/**
	 * Fixed-point scratch for updateMatrices: baseMatrix ends as the projection times the view
	 * transform built in stackMatrix.
	 */
	public final FixedMatrix stackMatrix = new FixedMatrix();
	public final FixedMatrix baseMatrix = new FixedMatrix();
	public TextLabel titleLabel;
	public TextLabel subtitleLabel;
	public int dragStartX;
	public int dragStartY;
	public boolean dragged;

	/**
	 * Set to the last screen that read its data.
	 */
	public static CarouselScreen instance;

	/**
	 * 2, or 3 on screens at least 1920 pixels wide; multiplies layout sizes, drag distance and
	 * scroll speed, and drawItem scales cards by scale / 2.
	 */
	public static int scale = 2;

	// each pose: { posX, posY, angle in degrees, scale in percent, brightness }
	public static final int[] poseTable = new int[]
	{
		-400, -80, 100, 50, 100,
		-280, -40, 75, 60, 180,
		   0,   0,  0,100, 255,
		 280, -40,-75, 60, 180,
		 400, -80,-100,50, 100
	};

	/**
	 * Draws one card and its reflection at a fixed-point slot pos from 0 to 4 units, blending
	 * linearly between the two poses around it. For pos = 1.5 units (0x18000), index is 1,
	 * nextIndex 2 and alpha1 0x8000, so the card sits midway between poses 1 and 2: x about -140
	 * times scale / 2, angle 37.5 degrees, scale 80 percent, brightness about 217.
	 */
	public static void drawItem(int viewX, int viewY, int pos, TextureRegion p)
	{
		int index = pos >> 16;
		// Clamped so that pos = 4 units, the right end, reads pose 4 with a zero fraction instead
		// of a sixth pose past the table.
		int nextIndex = Math.min(index + 1, 4);
		int alpha1 = pos & 0xffff;
		int posIndex0 = index * 5; // 5 values per pose
		int posIndex1 = nextIndex * 5;
		// Screen-size factor, 1.0 at scale 2 and 1.5 at scale 3; reused below as the card's final
		// scale once the pose percent is applied.
		float f = (float)scale / 2;

		float posX = (RuntimeBase.fixedMultiply(alpha1, poseTable[posIndex1] - poseTable[posIndex0]) + poseTable[posIndex0]) * f + viewX;
		float posY = (RuntimeBase.fixedMultiply(alpha1, poseTable[posIndex1 + 1] - poseTable[posIndex0 + 1]) + poseTable[posIndex0 + 1]) * f + viewY;
		// Pose angle converted from degrees to radians for setRotation.
		float angle = (RuntimeBase.fixedMultiply(alpha1, poseTable[posIndex1 + 2] - poseTable[posIndex0 + 2]) + poseTable[posIndex0 + 2]) * 3.1415927F / 180.0F;
		f = f * (RuntimeBase.fixedMultiply(alpha1, poseTable[posIndex1 + 3] - poseTable[posIndex0 + 3]) + poseTable[posIndex0 + 3]) / 100f;
		int alpha = RuntimeBase.fixedMultiply(alpha1, poseTable[posIndex1 + 4] - poseTable[posIndex0 + 4]) + poseTable[posIndex0 + 4];

		// These offsets move the image's bottom centre onto the pose point, which is the pivot for
		// rotation and scale and the edge the reflection mirrors about.
		float ox = -p.width / 2;
		float oy = -p.height;

		// upright
		tempMatrix.setIdentity();
		tempMatrix.setRotation(angle);
		tempMatrix.m03 = posX;
		tempMatrix.m13 = posY;
		tempMatrix.m23 = 0.0F;
		tempMatrix.scale(f, f, f);
		tempMatrix.translate(ox, oy);
		// Brightness goes into the red, green and blue bytes with full alpha.
		p.color = 0xff000000 | alpha << 16 | alpha << 8 | alpha;
		p.doDraw();

		// reflected
		tempMatrix.setIdentity();
		tempMatrix.setRotation(angle);
		tempMatrix.m03 = posX;
		tempMatrix.m13 = posY;
		tempMatrix.m23 = 0.0F;
		// Negative y scale mirrors the card across its bottom edge.
		tempMatrix.scale(f, -f, f);
		tempMatrix.translate(ox, oy);
		// The reflection gets 15 percent of the card's brightness: 255 gives 38, and the outer
		// poses' 100 gives 15.
		int shade = alpha * 15 / 100;
		p.color = 0xff000000 | shade << 16 | shade << 8 | shade;
		p.doDraw();
	}

	@Override
	public final void start()
	{
		super.start();
		// Builds the projection, then loads each item's image; images are freed in stop, so every
		// start reloads them.
		updateMatrices();
		for (int i = 0, n = ids.length; i < n; i++)
			images[i] = Assets.load(imageIds[i]);
		// Sets the labels for the starting item before the first frame; titleLabel and
		// subtitleLabel come from createDefaultScene and must already exist.
		update();
	}

	@Override
	public final void update()
	{
		// Moves scrollPos toward targetPos by at most scale * 4096 per call; at scale 2 that is
		// 8192, an eighth of a slot, so one step of the carousel takes eight updates.
		int desired = targetPos - scrollPos;
		desired = RuntimeBase.clampInt(desired, -scale * 4096, scale * 4096);
		scrollPos += desired;
		// Rounds to the nearest slot, because + binds tighter than >> so half a unit is added
		// first: 1.5 units (0x18000) gives index 2, while 1.49 gives 1.
		int index = scrollPos + (1 << (FIX_SHIFT - 1)) >> FIX_SHIFT;
		// Labels change only when the centered item does.
		if (currentIndex != index)
		{
			currentIndex = index;
			String title = titles[index];
			String desc = descriptions[index];
			titleLabel.setText(0, title);
			subtitleLabel.setText(16, desc);
		}
	}

	@Override
	public final void buildButtons(RootWidget rootWidget)
	{
		pushScene(rootWidget);
	}

	@Override
	public final void buildScene(RootWidget rootWidget, WidgetGroup group)
	{

	}

	@Override
	public final void render()
	{
		Graphics.clear(0);
		int viewX = Engine.width / 2;
		int viewY = 180 * scale;
		int count = ids.length;
		// Same nearest-slot rounding as update, so the centered card matches the labels.
		int index = (scrollPos + (1 << (FIX_SHIFT - 1))) >> FIX_SHIFT;
		// At most two items on each side are drawn; startIndex and endIndex stop at the ends of
		// the list.
		int startIndex = Math.max(index - 2, 0);
		// draw from back to front
		// left
		for (int idx = startIndex; idx < index; idx++)
		{
			// Each item's pose position is its slot offset from scrollPos plus two units, which
			// puts the centered item near pose 2. With scrollPos at 3 units, item 2 gets 1 unit
			// (pose 1) and item 4 gets 3 units (pose 3).
			int pos = (idx << FIX_SHIFT) + FIX_UNIT * 2 - scrollPos;
			// While the carousel is between slots, item index - 2 can land up to half a unit below
			// pose 0; it is skipped then.
			if (pos >= 0)
			{
				drawItem(viewX, viewY, pos,  images[idx]);
			}
		}
		int endIndex = Math.min(index + 2, count - 1);
		// right
		for (int idx = endIndex; idx > index; idx--)
		{
			int pos = (idx << FIX_SHIFT) + FIX_UNIT * 2 - scrollPos;
			// Likewise, item index + 2 is skipped when it passes pose 4 by up to half a unit.
			if (pos <= FIX_UNIT * 4)
			{
				drawItem(viewX, viewY, pos,  images[idx]);
			}
		}
		// center
		drawItem(viewX, viewY, (index << FIX_SHIFT) + FIX_UNIT * 2 - scrollPos,  images[index]);
		float x = Engine.width / 2;
		// Labels sit 30 * scale below the card baseline, with the subtitle labelGap further down.
		int y = viewY + 30 * scale;
		titleLabel.drawAligned(x, y, 20);
		subtitleLabel.drawAligned(x, y + labelGap, 20);
	}

	@Override
	public final void createDefaultScene()
	{
		super.createDefaultScene();
		// scale is static and reset here, so each scene build recomputes it from the current
		// width.
		scale = 2;
		if (Engine.width >= 1920)
			scale++;
		Font normalFont = Fonts.normal;
		Font smallFont = Fonts.small;
		for (int i = 0, i2 = ids.length; i < i2; i++)
		{
			// Each description is replaced in place by a version wrapped to 400 * scale pixels,
			// and the subtitle label draws that wrapped text.
			String wrapped = smallFont.wrapText(400 * scale, descriptions[i]);
			descriptions[i] = wrapped;
		}
		// Starts with no drag in progress.
		dragStartScroll = -1;

		titleLabel = normalFont.createState();

		subtitleLabel = smallFont.createState();
		subtitleLabel.setColor(0xffe0e0e0);

		labelGap = normalFont.lineHeight() + smallFont.lineHeight();
	}

	@Override
	public final void onWidgetEvent(int action, Object data)
	{
		// Action 1 closes the screen; action 2, also sent by the select key, plays the sound and
		// opens the centered item's URL through run.
		switch (action)
		{
			case 1:

				close();
				break;

			case 2:

				playSound();
				run();
				break;
		}

	}


	@Override
	public final void keyPressed(int mask, int code)
	{
		// Codes 11 and 12 move targetPos one slot and play the sound only when the move stays
		// within 0 to count - 1; code 13 selects; other codes go to the base screen.
		// pointerReleased sends the same codes for taps.
		switch (code)
		{
				case 11: // left
				if (targetPos > 0)
				{
					playSound();
					targetPos -= FIX_UNIT;
				}
				break;

				case 12: // right
				{
					int count = ids.length;
					// Compares the whole-slot part of the target with the last index, count - 1.
					if ((targetPos >> FIX_SHIFT) < count - 1)
					{
						playSound();
						targetPos += FIX_UNIT;
					}
					break;
				}

				case 13: // select

				onWidgetEvent(2, null);
				break;

				default:
				super.keyPressed(mask, code);
				break;
		}
	}

	@Override
	public final void onResize()
	{
		super.onResize();
		// The projection depends on Engine.width and height, so it is rebuilt on every resize.
		updateMatrices();
	}

	/**
	 * Builds a perspective projection in fixed point and copies it into RenderState.projection as
	 * floats. The near plane m is half the screen height and the far plane is 3m, and at the near
	 * plane the frustum is half the screen wide and tall. The view moves the screen centre to the
	 * origin and pushes it back by 2m, where the frustum is exactly screen sized, so a flat card
	 * at z 0 maps pixel for pixel and only tilted cards show perspective.
	 */
	public final void updateMatrices()
	{
		// Pixel sizes shifted into 16.16 format; an int holds sizes up to 32767 pixels this way
		// before overflowing.
		int width = Engine.width << FIX_SHIFT;
		int height = Engine.height << FIX_SHIFT;

		int ordy = height / 4;
		int absd = width / 4;
		int m = height / 2;

		int l = m * 3;
		int depth = l - m;
		// For a 1280 x 720 screen, m is 360, absd 320 and ordy 180, so r = 1.125, b = 2, n = 2 and
		// x = -3m = -1080, the frustum terms for near m and far 3m.
		int r = RuntimeBase.fixedDivide(m, absd);
		int b = RuntimeBase.fixedDivide(m, ordy);
		int n = RuntimeBase.fixedDivide(l + m, depth);
		int x = RuntimeBase.fixedMultiply(m, RuntimeBase.fixedDivide(l, depth)) * -2;

		// perspective projection
		FixedMatrix p = baseMatrix;
		p.m00 = r;
		p.m01 = 0;
		p.m02 = 0;
		p.m03 = 0;

		p.m10 = 0;
		p.m11 = b;
		p.m12 = 0;
		p.m13 = 0;

		p.m20 = 0;
		p.m21 = 0;
		p.m22 = -n;
		p.m23 = x;

		p.m30 = 0;
		p.m31 = 0;
		// A bottom row of -1 copies -z into w, giving the perspective divide.
		p.m32 = -FIX_UNIT;
		p.m33 = 0;

		p = stackMatrix;
		p.m00 = FIX_UNIT; p.m01 = 0; p.m02 = 0; p.m03 = 0;
		p.m10 = 0; p.m11 = FIX_UNIT; p.m12 = 0; p.m13 = 0;
		p.m20 = 0; p.m21 = 0; p.m22 = FIX_UNIT; p.m23 = 0;
		p.m30 = 0; p.m31 = 0; p.m32 = 0; p.m33 = FIX_UNIT;

		// flip y and move the screen center to the origin, pushed back by the height
		int xt = -(width / 2);
		int yt = -m;
		int zt = -(m + m);
		// Scaling the identity by (1, -1, 1) flips y; the products with FIX_UNIT leave the other
		// entries as they are.
		stackMatrix.m00 = RuntimeBase.fixedMultiply(FIX_UNIT, FIX_UNIT);
		stackMatrix.m01 = RuntimeBase.fixedMultiply(stackMatrix.m01, FIX_UNIT);
		stackMatrix.m02 = RuntimeBase.fixedMultiply(stackMatrix.m02, FIX_UNIT);
		stackMatrix.m03 = RuntimeBase.fixedMultiply(stackMatrix.m03, FIX_UNIT);

		stackMatrix.m10 = RuntimeBase.fixedMultiply(stackMatrix.m10, -FIX_UNIT);
		stackMatrix.m11 = RuntimeBase.fixedMultiply(stackMatrix.m11, -FIX_UNIT);
		stackMatrix.m12 = RuntimeBase.fixedMultiply(stackMatrix.m12, -FIX_UNIT);
		stackMatrix.m13 = RuntimeBase.fixedMultiply(stackMatrix.m13, -FIX_UNIT);

		stackMatrix.m20 = RuntimeBase.fixedMultiply(stackMatrix.m20, FIX_UNIT);
		stackMatrix.m21 = RuntimeBase.fixedMultiply(stackMatrix.m21, FIX_UNIT);
		stackMatrix.m22 = RuntimeBase.fixedMultiply(stackMatrix.m22, FIX_UNIT);
		stackMatrix.m23 = RuntimeBase.fixedMultiply(stackMatrix.m23, FIX_UNIT);

		// Applies the translation (xt, yt, zt) through the scaled axes; with m11 at -1 this yields
		// m03 = -width / 2, m13 = +m and m23 = -2m.
		stackMatrix.m03 = RuntimeBase.fixedMultiply(stackMatrix.m00, xt) + RuntimeBase.fixedMultiply(stackMatrix.m01, yt) + RuntimeBase.fixedMultiply(stackMatrix.m02, zt) + stackMatrix.m03;
		stackMatrix.m13 = RuntimeBase.fixedMultiply(stackMatrix.m10, xt) + RuntimeBase.fixedMultiply(stackMatrix.m11, yt) + RuntimeBase.fixedMultiply(stackMatrix.m12, zt) + stackMatrix.m13;
		stackMatrix.m23 = RuntimeBase.fixedMultiply(stackMatrix.m20, xt) + RuntimeBase.fixedMultiply(stackMatrix.m21, yt) + RuntimeBase.fixedMultiply(stackMatrix.m22, zt) + stackMatrix.m23;

		// baseMatrix = baseMatrix * stackMatrix
		p = baseMatrix;
		FixedMatrix s = stackMatrix;
		// The full 4 x 4 product is written to locals first, because p's entries are still being
		// read while the sums are formed.
		int r00 = RuntimeBase.fixedMultiply(p.m00, s.m00) + RuntimeBase.fixedMultiply(p.m01, s.m10) + RuntimeBase.fixedMultiply(p.m02, s.m20) + RuntimeBase.fixedMultiply(p.m03, s.m30);
		int r01 = RuntimeBase.fixedMultiply(p.m00, s.m01) + RuntimeBase.fixedMultiply(p.m01, s.m11) + RuntimeBase.fixedMultiply(p.m02, s.m21) + RuntimeBase.fixedMultiply(p.m03, s.m31);
		int r02 = RuntimeBase.fixedMultiply(p.m00, s.m02) + RuntimeBase.fixedMultiply(p.m01, s.m12) + RuntimeBase.fixedMultiply(p.m02, s.m22) + RuntimeBase.fixedMultiply(p.m03, s.m32);
		int r03 = RuntimeBase.fixedMultiply(p.m00, s.m03) + RuntimeBase.fixedMultiply(p.m01, s.m13) + RuntimeBase.fixedMultiply(p.m02, s.m23) + RuntimeBase.fixedMultiply(p.m03, s.m33);
		int r10 = RuntimeBase.fixedMultiply(p.m10, s.m00) + RuntimeBase.fixedMultiply(p.m11, s.m10) + RuntimeBase.fixedMultiply(p.m12, s.m20) + RuntimeBase.fixedMultiply(p.m13, s.m30);
		int r11 = RuntimeBase.fixedMultiply(p.m10, s.m01) + RuntimeBase.fixedMultiply(p.m11, s.m11) + RuntimeBase.fixedMultiply(p.m12, s.m21) + RuntimeBase.fixedMultiply(p.m13, s.m31);
		int r12 = RuntimeBase.fixedMultiply(p.m10, s.m02) + RuntimeBase.fixedMultiply(p.m11, s.m12) + RuntimeBase.fixedMultiply(p.m12, s.m22) + RuntimeBase.fixedMultiply(p.m13, s.m32);
		int r13 = RuntimeBase.fixedMultiply(p.m10, s.m03) + RuntimeBase.fixedMultiply(p.m11, s.m13) + RuntimeBase.fixedMultiply(p.m12, s.m23) + RuntimeBase.fixedMultiply(p.m13, s.m33);
		int r20 = RuntimeBase.fixedMultiply(p.m20, s.m00) + RuntimeBase.fixedMultiply(p.m21, s.m10) + RuntimeBase.fixedMultiply(p.m22, s.m20) + RuntimeBase.fixedMultiply(p.m23, s.m30);
		int r21 = RuntimeBase.fixedMultiply(p.m20, s.m01) + RuntimeBase.fixedMultiply(p.m21, s.m11) + RuntimeBase.fixedMultiply(p.m22, s.m21) + RuntimeBase.fixedMultiply(p.m23, s.m31);
		int r22 = RuntimeBase.fixedMultiply(p.m20, s.m02) + RuntimeBase.fixedMultiply(p.m21, s.m12) + RuntimeBase.fixedMultiply(p.m22, s.m22) + RuntimeBase.fixedMultiply(p.m23, s.m32);
		int r23 = RuntimeBase.fixedMultiply(p.m20, s.m03) + RuntimeBase.fixedMultiply(p.m21, s.m13) + RuntimeBase.fixedMultiply(p.m22, s.m23) + RuntimeBase.fixedMultiply(p.m23, s.m33);
		int r30 = RuntimeBase.fixedMultiply(p.m30, s.m00) + RuntimeBase.fixedMultiply(p.m31, s.m10) + RuntimeBase.fixedMultiply(p.m32, s.m20) + RuntimeBase.fixedMultiply(p.m33, s.m30);
		int r31 = RuntimeBase.fixedMultiply(p.m30, s.m01) + RuntimeBase.fixedMultiply(p.m31, s.m11) + RuntimeBase.fixedMultiply(p.m32, s.m21) + RuntimeBase.fixedMultiply(p.m33, s.m31);
		int r32 = RuntimeBase.fixedMultiply(p.m30, s.m02) + RuntimeBase.fixedMultiply(p.m31, s.m12) + RuntimeBase.fixedMultiply(p.m32, s.m22) + RuntimeBase.fixedMultiply(p.m33, s.m32);
		int r33 = RuntimeBase.fixedMultiply(p.m30, s.m03) + RuntimeBase.fixedMultiply(p.m31, s.m13) + RuntimeBase.fixedMultiply(p.m32, s.m23) + RuntimeBase.fixedMultiply(p.m33, s.m33);
		p.m00 = r00; p.m01 = r01; p.m02 = r02; p.m03 = r03;
		p.m10 = r10; p.m11 = r11; p.m12 = r12; p.m13 = r13;
		p.m20 = r20; p.m21 = r21; p.m22 = r22; p.m23 = r23;
		p.m30 = r30; p.m31 = r31; p.m32 = r32; p.m33 = r33;

		RenderState.stateFlags |= 1;
		Matrix proj = RenderState.projection;
		// Dividing by 65536 turns each 16.16 entry into its float value.
		proj.m00 =p.m00 / (float)0x10000;
		proj.m01 =p.m01 / (float)0x10000;
		proj.m02 =p.m02 / (float)0x10000;
		proj.m03 =p.m03 / (float)0x10000;
		proj.m10 =p.m10 / (float)0x10000;
		proj.m11 =p.m11 / (float)0x10000;
		proj.m12 =p.m12 / (float)0x10000;
		proj.m13 =p.m13 / (float)0x10000;
		proj.m20 =p.m20 / (float)0x10000;
		proj.m21 =p.m21 / (float)0x10000;
		proj.m22 =p.m22 / (float)0x10000;
		proj.m23 =p.m23 / (float)0x10000;
		proj.m30 =p.m30 / (float)0x10000;
		proj.m31 =p.m31 / (float)0x10000;
		proj.m32 =p.m32 / (float)0x10000;
		proj.m33 =p.m33 / (float)0x10000;
	}

	@Override
	public final void stop()
	{
		super.stop();
		Engine.refreshViewport();
		// Frees every loaded image and nulls its slot so that start reloads it; resetting
		// currentIndex makes the next update set the labels again, and the disposed labels are
		// created anew by createDefaultScene.
		for (int i = 0, n = ids.length; i < n; i++)
		{
			TextureRegion p = images[i];
			if (p != null)
			{
				p.dispose();
				images[i] = null;
			}
		}
		currentIndex = -1;
		titleLabel.dispose();
		subtitleLabel.dispose();
	}

	public static final Matrix tempMatrix = new Matrix();

	@Override
	public final void readDatum(DataReader f)
	{
		instance = this;
		// Reads a leading string that is skipped, then savedKey and the item count, then for each
		// item an id, an image id, a title and a description (both passed through Base.NLS), and a
		// URL.
		f.readString();
		savedKey = f.readString();
		int count = f.readInt();
		// The default start is the middle item: a count of 5 gives 2, and a count of 4 gives 1.
		int initialIndex = (count + 1) / 2 - 1;
		ids = new String[count];
		titles = new String[count];
		descriptions = new String[count];
		urls = new String[count];
		imageIds = new int[count];
		images = new TextureRegion[count];

		for (int i = 0; i < count; i++)
		{
			String id = f.readString();
			int pixId = f.readInt();
			String title = Base.NLS(f.readString());
			String description = Base.NLS(f.readString());
			String url = f.readString();

			ids[i] = id;
			titles[i] = title;
			descriptions[i] = description;
			urls[i] = url;
			imageIds[i] = pixId;
			// When several ids match savedKey, the last one wins.
			if (Platform.equal(savedKey, id)) initialIndex = i;
		}
		// Both positions start equal, so the carousel opens at rest on that item.
		targetPos = scrollPos = initialIndex << FIX_SHIFT;
	}

	@Override
	public final void pointerDragged(int px, int py)
	{
		// Ignored unless a press in the carousel area started a drag.
		if (dragStartScroll == -1)
			return;

		int dx = dragStartX - px;
		int dy = dragStartY - py;
		// Once the pointer has moved more than 6 pixels (x plus y), the gesture counts as a drag
		// for the rest of the press, and the release will not treat it as a tap.
		if (!dragged)
		{
			int MIN = 6;
			dragged = Math.abs(dx) + Math.abs(dy) > MIN;
		}

		// 200 * scale pixels of drag move one slot; dragging left makes dx positive and moves
		// toward later items. At scale 2, a 400 pixel drag to the left adds 65536, one slot.
		int mov = (dx * FIX_UNIT / (scale * 200));
		int count = ids.length;
		// The target follows the finger but stays between the first and last slot; update then
		// eases scrollPos after it.
		targetPos = RuntimeBase.clampInt(dragStartScroll + mov, 0, (count - 1) << FIX_SHIFT);
	}

	@Override
	public final void pointerPressed(int px, int py)
	{
		// The scene's widgets see the press first, and if one takes capture the carousel leaves
		// the gesture to it.
		currentScene.onIdle(px, py);
		if (currentScene.hasCapture())
			return;
		// The bottom 64 * scale pixels go to the base screen, and setting dragStartScroll to -1
		// makes the later drag and release skip the carousel.
		int bbottom = Engine.height - scale * 64;

		if (py > bbottom) // presses near the bottom go to the base screen
		{
			dragStartScroll = -1;
			super.pointerPressed(px, py);
			return;
		}
		dragStartX = px;
		dragStartY = py;
		dragged = false;
		dragStartScroll = scrollPos;
	}

	@Override
	public final void pointerReleased(int px, int py)
	{
		if (currentScene.hasCapture())
		{
			// A captured widget receives the click and then loses capture.
			currentScene.onClick(px, py);
			currentScene.setCapture(null);
			return;
		}
		if (dragStartScroll == -1)
		{
			super.pointerReleased(px, py);
			return;
		}
		// Applies the final drag, then snaps targetPos to the nearest slot: 1.6 units becomes 2.
		pointerDragged(px, py);
		targetPos = ((targetPos + (1 << (FIX_SHIFT - 1))) >> FIX_SHIFT) << FIX_SHIFT;
		if (!dragged)
		{
			// A tap is hit-tested against the item centered by scrollPos, using its image's width
			// and height, centred horizontally with its bottom on the 180 * scale baseline; the
			// strips to its left and right, at the same height, count as left and right taps.
			int index = (scrollPos + (1 << (FIX_SHIFT - 1))) >> FIX_SHIFT;
			Drawable image = images[index];
			int w = image.width;
			int h = image.height;
			int viewY = 180 * scale - h;
			int viewX = (Engine.width - w) / 2;
			int keyCode = -1;

			// a tap on the centered image selects it, taps beside it scroll
			if (RuntimeBase.pointInRect(px, py, viewX, viewY, w, h))
				keyCode = 13;
			else
				if (RuntimeBase.pointInRect(px, py, 0, viewY, viewX, h))
					keyCode = 11;
				else
					if (RuntimeBase.pointInRect(px, py, Engine.width - viewX, viewY, viewX, h))
						keyCode = 12;
			// Taps go through keyPressed, so they get the same bounds checks and sounds as keys.
			if (keyCode != -1)
				keyPressed(1, keyCode);
		}
		// Clears the drag state so that pointerDragged ignores moves until the next press.
		dragged = false;
		dragStartScroll = -1;
	}


	@Override
	public final void run()
	{
		final int FIX_ROUND = 1 << (FIX_SHIFT - 1);
		// Same nearest-slot rounding as render, so the URL belongs to the card shown in the
		// centre; after the ACTION_VIEW intent starts, the overlay is popped.
		int index = (scrollPos + FIX_ROUND) >> FIX_SHIFT;
		String url = urls[index];

		Uri intentUri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(intentUri);
		Platform.activity.startActivity(intent);

		popOverlay();
	}
}
