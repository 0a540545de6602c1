/*
 * Holds a host reference together with a vertex buffer; its run override does nothing.
 */
package app.draw;

import androidx.fragment.app.a0_2;

import mojo.Base;
import mojo.VertexBuffer;

public final class FragmentHolder extends Base {
	public a0_2 host;
	public VertexBuffer surface;
	@Override
	public void run() {
	}
}
