/*
 * Draws a centred result panel with a header, title, subtitle and an optional footer strip, and
 * runs a particle effect positioned by screenChanged. Keys 3 and 13 dispatch eventId, while a
 * click dispatches event 0. onAttach advances the effect by Engine.deltaTime, and paint updates it
 * after everything else has been drawn.
 */
package game.ui;

import app.draw.GridSprite;
import app.levels.ParticleEffect;
import app.render.TileBatch;
import app.text.TextLabel;
import com.android.billingclient.api.w_2;
import game.RenderUtils;
import mojo.Engine;
import mojo.Canvas;

public final class ResultScreen extends app.ui.Widget {
	public GridSprite frame;
	public TileBatch header;
	public TextLabel titleLabel;
	public TextLabel subtitleLabel;
	public TextLabel footerLabel;
	public int headerOffset;
	public final w_2 itemList;
	public final ParticleEffect ctaButton;
	public int titleHeight;
	public int lineHeight;
	public int textHeight;
	
	public ResultScreen() {
		super();
		this.ctaButton = new ParticleEffect();
		this.itemList = new w_2(2, false);
	}
	
	@Override
	public final void onKey(int e) {
		if (e == 3 || e == 13) {
			dispatchEvent(eventId, null);
		}
	}
	
	@Override
	public final void onChange() {
	}
	
	@Override
	public final void paint() {
		boolean vis = visible;
		if (!vis) return;
		
		int x = Engine.width;
		int y = Engine.height;
		GridSprite frame = this.frame;
		int width = frame.width;
		int height = frame.height;
		int x1 = (x - width) / 2;
		int y1 = (y - height) / 2;
		int cx = x / 2;
		int alignBits = 0;
		frame.drawAligned(x1, y1, alignBits);
		
		TileBatch header = this.header;
		int offset = y1 + 50;
		header.drawAt(cx, offset);
		
		// The title starts 178 pixels below the frame top (128 + 50), under the header drawn at
		// 50.
		int top = y1 + 128;
		int boxY = top + 50;
		int textY = boxY;
		TextLabel titleLabel = this.titleLabel;
		alignBits = 20;
		titleLabel.drawAligned((float)cx, textY, alignBits);
		TextLabel titleLabel2 = this.titleLabel;
		int titleHeight = titleLabel2.getHeight();
		textY += titleHeight;
		y1 = textY;
		TextLabel subtitleLabel = this.subtitleLabel;
		alignBits = 20;
		subtitleLabel.drawAligned((float)cx, textY, alignBits);
		TextLabel subtitleLabel2 = this.subtitleLabel;
		int subHeight = subtitleLabel2.getHeight();
		y1 += subHeight;
		
		int tHeight = this.textHeight;
		int alphaBits = -2147483648;
		// With textHeight zero or below, no strip, side animations or footer are drawn.
		if (tHeight > 0) {
			int oy = y1 + 20;
			// The strip is inset one pixel from each frame edge and starts 20 pixels under the
			// subtitle.
			int dividerWidth = x1 + 1;
			int dividerWidth2 = width + -2;
			int dividerX = dividerWidth;
			int dividerY = oy;
			int dividerW = dividerWidth2;
			int dividerH = tHeight;
			Canvas.fillRect(alphaBits, dividerX, dividerY, dividerW, dividerH);
			
			w_2 list = itemList;
			boolean isEmpty = list.e();
			if (!isEmpty) {
				TextLabel footerLabel = this.footerLabel;
				int footerWidth = footerLabel.getWidth();
				int halfFooter = footerWidth / 2;
				// The two animations sit 40 pixels beyond each end of the footer text. A
				// 200-pixel-wide footer puts them 140 pixels left and right of centre.
				int dotOffsetX = halfFooter + 40;
				int dotOffsetY = tHeight / 2 + oy;
				
				short resId = 438;
				int dotLeftX = cx - dotOffsetX;
				RenderUtils.updateAnimation((int)resId, dotLeftX, dotOffsetY);
				RenderUtils.updateAnimation((int)resId, cx + dotOffsetX, dotOffsetY);
			}
			
			TextLabel footerLabel2 = this.footerLabel;
			// Half the strip height plus its top gives the strip's vertical middle, which is where
			// the footer is drawn.
			int textCenterY = tHeight / 2 + oy;
			int alignBits2 = 48;
			footerLabel2.drawAligned((float)cx, textCenterY, alignBits2);
		}
		
		ParticleEffect group = ctaButton;
		group.update();
	}
	
	@Override
	public final void onIdle(int x, int y) {
	}
	
	@Override
	public final void onClick(int x, int y) {
		int evt = 0;
		dispatchEvent(evt, null);
	}
	
	@Override
	public final void screenChanged() {
		int viewportWidth = Engine.width;
		int viewportHeight = Engine.height;
		int cx = viewportWidth / 2;
		int limit = headerOffset;
		int top = viewportHeight - limit;
		// The effect's y is the middle of the height left after headerOffset, plus 114. A 720-high
		// viewport with headerOffset 200 gives 260 + 114 = 374.
		int x = top / 2 + 114;
		ParticleEffect system = ctaButton;
		system.x = cx;
		system.y = x;
		system.updateBounds();
		setBounds(0, 0, viewportWidth, viewportHeight);
	}
	
	@Override
	public final void onAttach() {
		int time = Engine.deltaTime;
		ParticleEffect particles = ctaButton;
		particles.advance(time);
	}
}
