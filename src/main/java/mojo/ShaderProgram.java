package mojo;

import android.opengl.GLES20;
import geom.Matrix;
import geom.Vector4;

import java.util.HashMap;

/**
 * A linked GL program. Attribute i is named "a" + i and bound to location i (position, colour,
 * second colour, uv, two vec4 tracks: the order of GeometryData.BITS, where xy and xyuv share 0).
 * Colours arrive as ARGB ints in native (little-endian) order, hence the .bgra.
 * Uniform slot i is named "u" + i: 0 matrix, 1 colour, 2 texture, 3 textured, 6.. the
 * program's own.
 */
public final class ShaderProgram {
	static final HashMap<String, ShaderProgram> programs = new HashMap<>();
	static final String VERTEX = "attribute vec4 a0;attribute vec4 a1;attribute vec2 a3;uniform mat4 u0;varying vec2 t;varying vec4 c;"
			+ "void main(){gl_Position=u0*vec4(a0.xy,0.,1.);t=a3;c=a1.bgra;}";
	static final String HEAD = "precision mediump float;uniform sampler2D u2;uniform float u3;uniform vec4 u1,u6,u7,u8,u9,u10,u11;varying vec2 t;varying vec4 c;";
	static final String SAMPLE = "void main(){gl_FragColor=texture2D(u2,t);}";
	static final String SHARPEN = "vec4 s(float x,float y){return texture2D(u2,t+vec2(x,y)/u6.zw);}"
			+ "void main(){vec4 m=s(0.,0.);gl_FragColor=m+u6.x*(4.*m-s(1.,0.)-s(-1.,0.)-s(0.,1.)-s(0.,-1.))/4.%s;}";
	/** name, vertex source, fragment source. */
	static final String[] SOURCES = {
			"default", VERTEX, "void main(){gl_FragColor=(u3>0.?texture2D(u2,t):vec4(1.))*c*u1;}",
			"dim", VERTEX, "void main(){gl_FragColor=(u3>0.?texture2D(u2,t):vec4(1.))*c*u1*vec4(.5,.5,.5,1.);}",
			"figures", "attribute vec4 a0,a1,a2,a4,a5;uniform mat4 u0;uniform vec4 u6;varying vec2 t;varying vec4 c;"
					+ "void main(){float k=u6.x,r=a4.y*k;vec2 p=a0.xy*(1.+a5.xy*k);p.x+=a4.x*k*p.y;"
					+ "p=vec2(p.x*cos(r)-p.y*sin(r),p.x*sin(r)+p.y*cos(r))+a4.zw+a5.zw*k;"
					+ "gl_Position=u0*vec4(p,0.,1.);t=a0.zw;c=mix(a1,a2,k).bgra;}",
			"void main(){gl_FragColor=texture2D(u2,t)*c*u1;}",
			"particles", "attribute vec4 a0;attribute vec2 a3;uniform mat4 u0;uniform vec4 u7,u8,u9,u10;varying vec2 t;varying vec4 c;"
					+ "void main(){gl_Position=u0*vec4(a0.xy*u10.x+u7.xy+u8.xy,0.,1.);t=a3;c=u9;}",
			"void main(){gl_FragColor=texture2D(u2,t)*c;}",
			"resample_magic", VERTEX, SAMPLE,
			"resample_bicubic", VERTEX, SAMPLE,
			"sharpen_cas", VERTEX, String.format(SHARPEN, ""),
			"sharpen_cas_dither", VERTEX, String.format(SHARPEN, "+vec4(u7.x*u7.y/255.)"),
	};

	public final String name;
	public final int id;
	public final int[] uniformLocations = new int[12];

	ShaderProgram(String name, String vertex, String fragment) {
		this.name = name;
		int p = id = GLES20.glCreateProgram();
		GLES20.glAttachShader(p, compile(GLES20.GL_VERTEX_SHADER, vertex));
		GLES20.glAttachShader(p, compile(GLES20.GL_FRAGMENT_SHADER, HEAD + fragment));
		for (int i = 0; i < 6; i++) GLES20.glBindAttribLocation(p, i, "a" + i);
		GLES20.glLinkProgram(p);
		for (int i = 0; i < 12; i++) uniformLocations[i] = GLES20.glGetUniformLocation(p, "u" + i);
	}

	static int compile(int type, String source) {
		int s = GLES20.glCreateShader(type);
		GLES20.glShaderSource(s, source);
		GLES20.glCompileShader(s);
		return s;
	}

	/** The program of that name, built on first use; null for an unknown name. */
	public static ShaderProgram findProgram(String name) {
		ShaderProgram p = programs.get(name);
		if (p == null) {
			String[] s = SOURCES;
			for (int i = 0; i < s.length; i += 3) {
				if (s[i].equals(name)) {
					programs.put(name, p = new ShaderProgram(name, s[i + 1], s[i + 2]));
					break;
				}
			}
		}
		return p;
	}

	public void setVec4Uniform(int slot, Vector4 v) {
		GLES20.glUniform4f(uniformLocations[slot], v.x, v.y, v.z, v.w);
	}

	public void setMatrixUniform(int slot, Matrix m) {
		GLES20.glUniformMatrix4fv(uniformLocations[slot], 1, false, Graphics.toArray(m, new float[16]), 0);
	}

	/** An ARGB int as a vec4 of 0..1 (r, g, b, a). */
	public void setColorUniform(int slot, int argb) {
		GLES20.glUniform4f(uniformLocations[slot], (argb >> 16 & 255) / 255f, (argb >> 8 & 255) / 255f, (argb & 255) / 255f, (argb >>> 24) / 255f);
	}
}
