package app.draw;

import geom.AffineTransform;
import mojo.GeometryData;
import mojo.Graphics;
import mojo.VertexBuffer;

public final class CircleRenderer {

	// Writes 18 triangles fanning out from the center vertex.
	public static void buildFanIndices(GeometryData geom, int ringStart, int centerIdx) {
		int idxPos = ringStart * 3;
		int v = 1;
		for (int seg = 0; seg < 18; ++seg) {
			geom.d(idxPos, centerIdx, centerIdx + v, centerIdx + v + 1);
			idxPos += 3;
			++v;
		}
	}
	public GeometryData ringGeometry;
	public VertexBuffer vertexBuffer;
	public GeometryData fanGeometry;
	public VertexBuffer indexBuffer;
	public int startIndex;
	public int segmentCount;

	/**
	 * One static transform is shared and overwritten by every draw call.
	 */
	public static final AffineTransform sharedState = new AffineTransform();
	
	public void draw(int x, int y, int size) {
		AffineTransform transform = sharedState;
		transform.setScale(size, 1.0F);
		transform.m02 = x;
		transform.m12 = y;
		Graphics.g0(0x111111);
		Graphics.m0(null);
		Graphics.j0(transform);
		Graphics.i0(indexBuffer);
		Graphics.n0(vertexBuffer, 0);
		Graphics.d0(4, 0, segmentCount * 3);
	}
}
