/*
 * Draws a sprite as a circular progress wedge. The wedge starts at the top edge of a unit square
 * and passes the square's corners in order, and each of 100 percent steps has its own precomputed
 * triangle fan. setup records the sprite's texture rectangle. On its first call only, setup also
 * builds a shared fan index buffer and one vertex buffer holding every step's fan. draw maps
 * progress to a step and scales the unit square to the sprite radius around (x, y). It then draws
 * that step's triangles, or the whole sprite once progress reaches 1. setup must run before draw.
 */
package app.levels;

import geom.AffineTransform;
import mojo.GeometryData;
import mojo.Graphics;
import mojo.VertexBuffer;
import mojo.TextureRegion;
import mojo.Texture;

public final class PieRenderer {
    // Corners of the unit square, in the order the arc passes them
    public static final byte[] cornerOffsets = {
         1, -1,   1,  1,  -1,  1,  -1, -1,
    };

    // Per octant: x offset, x per tangent, y offset, y per tangent of the
    // arc's end point on the square's edge
    public static final byte[] cellRows = {
         0,  1, -1,  0,
         1,  0,  0, -1,
         1,  0,  0,  1,
         0,  1,  1,  0,
         0, -1,  1,  0,
        -1,  0,  0,  1,
        -1,  0,  0, -1,
         0, -1, -1,  0,
    };

    public static final AffineTransform transform = new AffineTransform();
    public Texture currentTexture;
    public int textureWidth;
    public int textureHeight;
    public int centerX;
    public int centerY;
    public int radius;
    public VertexBuffer pieMesh;
    public VertexBuffer outlineMesh;
    public int[] lodByProgress;
    public TextureRegion currentSprite;
    public int currentColor = -1;

    /**
     * Vertices are in unit-square coordinates from -1 to 1, and the texture coordinates map that
     * square onto the sprite inside the texture. For example, x = 1 gives u = (sprite.x + 2 *
     * radius) / textureWidth, the sprite's right edge.
     */
    public final void addVertex(GeometryData data, int index, float x, float y) {
        data.setVertex(index, x, y, (x * radius + centerX) / textureWidth, (radius * y + centerY) / textureHeight);
    }

    public final void draw(float scale, float progress, int x, int y) {
        if (progress >= 1.0f) {
            currentSprite.color = currentColor;
            currentSprite.drawAligned(x, y, 48);
            return;
        }
        // progress must lie in [0, 1) here. For example, 0.5 selects step 50 and 0.999 selects
        // step 99.
        int slice = lodByProgress[(int)(progress * 100.0f)];
        int scalePx = radius;
        transform.setScale(scale * scalePx, scalePx);
        transform.m02 = x;
        transform.m12 = y;
        Graphics.setColor(currentColor);
        Graphics.bindTexture(currentTexture);
        Graphics.setTransform(transform);
        Graphics.bindIndexBuffer(pieMesh);
        // The low 16 bits give the step's first vertex and the high 16 bits its vertex count. A
        // fan of n vertices has n - 2 triangles, so 3(n - 2) indices are drawn.
        Graphics.bindVertexBuffer(outlineMesh, slice & 0xFFFF);
        Graphics.drawArrays(4, /* start */ 0, /* count */ ((slice >> 16) - 2) * 3);
    }

    public final void setup(TextureRegion sprite) {
        currentSprite = sprite;
        currentTexture = sprite.texture;
        textureWidth = currentTexture.width;
        textureHeight = currentTexture.height;
        radius = sprite.width / 2;
        centerX = sprite.x + radius;
        centerY = sprite.y + radius;

        if (outlineMesh != null) {
            return;
        }

        // Index data shared by every wedge
        GeometryData fanData = new GeometryData();
        fanData.allocate(27, 0);
        fanData.setFanIndices(27);
        VertexBuffer fanMesh = Graphics.createVertexBuffer(27, 0, false);
        fanMesh.upload(fanData, 0, 0, 27);
        fanData.destroy();
        pieMesh = fanMesh;

        // Per progress step, packed as (vertexCount << 16) | vertexBase
        lodByProgress = new int[100];
        var vertexBase = 0;
        for (var step = 0; step < 100; step += 1) {
            // Counts the corners passed, one for every two octants, rounded. For example, step 30
            // gives 19660 / 8192 = 2, then (2 + 1) / 2 = 1, so the fan has 4 vertices: centre,
            // start, one corner and end.
            var octant = (65536 * step / 100 / 8192 + 1) / 2;
            var vertexCount = 3 + octant;
            lodByProgress[step] = (vertexCount << 16) | vertexBase;
            vertexBase += vertexCount;
        }

        // One fan per progress step: center, arc start, passed corners, arc end
        GeometryData arcData = new GeometryData();
        arcData.allocate(vertexBase, 8338);
        int v = 0;
        for (var step = 0; step < 100; step += 1) {
            // The angle is in 65536ths of a turn. Within each octant, position is the angle past
            // the octant's start, mirrored on odd octants so the tangent stays between 0 and 1.
            var vertexCount = step * 65536 / 100;
            var octant = vertexCount / 8192;
            var position = vertexCount % 8192;
            if ((octant & 1) != 0) {
                position = 8192 - position;
            }
            // Multiplying by 2π / 65536 converts to radians. Step 10 gives 6553 units, octant 0
            // and about 0.628 rad, whose tangent is about 0.73.
            var tangent = (float) Math.tan(position * 6.2831855F / 65536.0F);

            // Arc origin (quad center)
            addVertex(arcData, v++, 0.0F, 0.0F);
            // Start of the arc on the top edge
            addVertex(arcData, v++, 0.0F, -1.0F);

            // This count must equal the one used for lodByProgress above. Otherwise each fan's
            // vertex base would not line up with the vertices written here.
            var half = (octant + 1) / 2;
            for (var corner = 0; corner < half; corner++) {
                addVertex(arcData, v++, cornerOffsets[corner * 2], cornerOffsets[corner * 2 + 1]);
            }

            var row = octant * 4;
            // Octant 0 uses row 0, so the end point is (tangent, -1); in the step 10 example that
            // is (0.73, -1) on the top edge.
            addVertex(arcData, v++, cellRows[row + 1] * tangent + cellRows[row + 0],
                                    cellRows[row + 3] * tangent + cellRows[row + 2]);
        }
        outlineMesh = Graphics.createVertexBuffer(vertexBase, 8338, false);
        outlineMesh.upload(arcData, 0, 0, vertexBase);
        arcData.destroy();
    }
}
