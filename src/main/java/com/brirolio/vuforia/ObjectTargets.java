/*
 * Activity that places the engine's camera view in a rectangle read from the extras and loads a
 * dataset from an XML file under the app's files. It starts detection on every resume until a
 * target is found. The first detection stores the result intent. If an OBJ model of the same name
 * sits beside the dataset, the model is parsed with its materials and drawn as a front view over
 * the camera until a tap finishes the activity; otherwise the activity finishes at once. The found
 * flag stops a later resume from restarting detection while the model is shown.
 */
package com.brirolio.vuforia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.brirolio.misclib.Misc;
import com.brirolio.misclib.MiscRect;
import com.brirolio.misclib.MiscView;
import com.vuforia.Engine;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Vector;

/**
 * Scan AR : le moteur regarde la caméra dans le rectangle des extras x, y, l, h et cherche les
 * cibles du dataset (extra database "nom[#suffixe]", fichier nom.xml des fichiers de l'appli).
 * Une cible reconnue revient en RESULT_OK avec son nom dans Vuforia_detect. Si le dossier du
 * dataset contient cible.obj, ce modèle est d'abord affiché sur la caméra, jusqu'à un appui.
 * Retour : RESULT_CANCELED.
 */
public class ObjectTargets extends Activity
{
	private Engine engine;
	private FrameLayout root;
	private MiscRect rect;
	private File dir;
	private boolean found;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent in = getIntent();
		// Missing l or h extras give -1, which is passed to placeview unchanged.
		rect = new MiscRect(in.getIntExtra("x", 0), in.getIntExtra("y", 0), in.getIntExtra("l", -1), in.getIntExtra("h", -1));
		root = new FrameLayout(this);
		root.setBackgroundColor(Color.BLACK);
		engine = new Engine(this);
		MiscView.placeview(engine.getview(), rect);
		root.addView(engine.getview());
		setContentView(root);
		// Only the part before the first '#' names the file; for example, database lake#v2 reads
		// lake.xml.
		File data = Misc.givefile(in.getStringExtra("database").split("#")[0] + ".xml");
		// Model and material files are then looked up in the same folder as the dataset.
		dir = data.getParentFile();
		// Sans dataset lisible il n'y a rien à chercher
		if (!engine.load(data)) finish();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// found stops detection from restarting when the activity returns to the front while the
		// model is displayed.
		if (!found && !isFinishing()) engine.start(this::detect);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Every pause stops the engine, and onResume starts it again unless a target was already
		// found.
		engine.stop();
	}

	private void detect(String name)
	{
		// Set first, so onResume does not restart detection from here on.
		found = true;
		Intent result = new Intent();
		result.putExtra("Vuforia_detect", name);
		// The result is set before the model is tried, so every finish path below returns
		// RESULT_OK with the name.
		setResult(RESULT_OK, result);
		File obj = new File(dir, name + ".obj");
		if (!obj.isFile())
		{
			finish();
			return;
		}
		// The materials go to the mesh, whose parts refer to them by index through numtext.
		Vector<Texture> textures = textures(obj);
		View v;
		try
		{
			v = new ModelView(this, new _3DObject(obj, textures), textures);
		}
		catch (IOException e)
		{
			// An unreadable model still returns the detected name; it just shows nothing.
			finish();
			return;
		}
		MiscView.placeview(v, rect);
		root.addView(v);
		// The model view covers the camera rectangle, and a tap on it ends the activity.
		v.setOnClickListener(clicked -> finish());
	}

	/**
	 * Matériaux des fichiers mtllib de l'obj : newmtl donne le nom, map_Kd l'image
	 */
	private Vector<Texture> textures(File obj)
	{
		// Each newmtl starts a Texture with no image, and a later map_Kd sets the image of the
		// latest one. A map_Kd before any newmtl is ignored. Several mtllib lines add to one list,
		// so indices continue across files.
		Vector<Texture> t = new Vector<>();
		for (String line : lines(obj))
		{
			if (!line.startsWith("mtllib ")) continue;
			// The mtl path is relative to the model's folder; substring(7) drops the mtllib
			// keyword and its space.
			for (String l : lines(new File(dir, line.substring(7).trim())))
			{
				l = l.trim();
				if (l.startsWith("newmtl ")) t.add(new Texture(l.substring(7).trim(), null));
				else if (l.startsWith("map_Kd ") && !t.isEmpty()) t.lastElement().image = Misc.loadbitmap(new File(dir, l.substring(7).trim()));
			}
		}
		return t;
	}

	private static String[] lines(File f)
	{
		String s = Misc.lirefichierexterne(f);
		// An unreadable file gives no lines, so a missing mtl adds no textures. Both LF and CRLF
		// line ends are split.
		return s == null ? new String[0] : s.split("\\r?\\n");
	}

	/**
	 * Vue de face orthographique du modèle, ajustée à la vue. Sans tampon de profondeur, seuls les
	 * triangles tournés vers la caméra (sens direct) sont dessinés ; une partie qui en a est visible.
	 */
	private static class ModelView extends View
	{
		private final _3DObject model;
		private final Vector<Texture> textures;

		ModelView(Context c, _3DObject model, Vector<Texture> textures)
		{
			super(c);
			this.model = model;
			this.textures = textures;
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			// Vertices are not indexed: the loops below read every three consecutive vertices as
			// one triangle.
			int n = model.getNumObjectVertex();
			if (n == 0) return;
			// The vertex buffer holds x, y, z floats per vertex. Texture coordinates hold u, v and
			// normals hold x, y, z, at the same vertex index.
			FloatBuffer v = ((ByteBuffer) model.getBuffer(MeshObject.BUFFER_TYPE.BUFFER_TYPE_VERTEX)).asFloatBuffer();
			ByteBuffer tb = (ByteBuffer) model.getBuffer(MeshObject.BUFFER_TYPE.BUFFER_TYPE_TEXTURE_COORD);
			ByteBuffer nb = (ByteBuffer) model.getBuffer(MeshObject.BUFFER_TYPE.BUFFER_TYPE_NORMALS);
			FloatBuffer tc = tb == null ? null : tb.asFloatBuffer(), no = nb == null ? null : nb.asFloatBuffer();
			float minx = Float.MAX_VALUE, miny = Float.MAX_VALUE, maxx = -Float.MAX_VALUE, maxy = -Float.MAX_VALUE;
			for (int i = 0; i < n; i++)
			{
				minx = Math.min(minx, v.get(3 * i)); maxx = Math.max(maxx, v.get(3 * i));
				miny = Math.min(miny, v.get(3 * i + 1)); maxy = Math.max(maxy, v.get(3 * i + 1));
			}
			// This scale fits the x/y bounding box into 90% of the view along its tighter axis;
			// the 1e-6 floor avoids dividing by zero for a flat model. Example: a 2 x 1 model in a
			// 1000 x 400 view gives min(500, 400) times 0.9 = 360 pixels per unit.
			float s = 0.9f * Math.min(getWidth() / Math.max(maxx - minx, 1e-6f), getHeight() / Math.max(maxy - miny, 1e-6f));
			float[] xy = new float[2 * n];
			for (int i = 0; i < n; i++)
			{
				// Centres the box on the view and negates y because screen y grows downwards. z is
				// ignored, which gives an orthographic front view.
				xy[2 * i] = getWidth() / 2f + (v.get(3 * i) - (minx + maxx) / 2) * s;
				xy[2 * i + 1] = getHeight() / 2f - (v.get(3 * i + 1) - (miny + maxy) / 2) * s;
			}
			// Sans usemtl, tout le modèle forme une seule partie sans texture
			int parts = model.getNbreObject();
			// There is at least one pass, so a model with no parts is drawn whole with first 0 and
			// count n.
			for (int p = 0; p < Math.max(parts, 1); p++)
			{
				_3DTarget t = parts == 0 ? null : model.getTargetObjectIndex(p);
				int first = t == null ? 0 : t.firstvertex, count = t == null ? n : t.nbrevertex;
				// A texture is used only if the mesh has texture coordinates, the part has an
				// index inside the list, and that material has an image.
				Bitmap img = tc != null && t != null && t.numtext >= 0 && t.numtext < textures.size() ? textures.get(t.numtext).image : null;
				float[] pts = new float[2 * count], uv = new float[2 * count];
				int[] col = new int[count];
				int k = 0;
				// The i + 2 bound skips an incomplete triangle at the end of a part.
				for (int i = first; i + 2 < first + count; i += 3)
				{
					// y vers le bas : un triangle de face a une aire négative
					if ((xy[2 * i + 2] - xy[2 * i]) * (xy[2 * i + 5] - xy[2 * i + 1]) - (xy[2 * i + 4] - xy[2 * i]) * (xy[2 * i + 3] - xy[2 * i + 1]) >= 0) continue;
					// k counts the kept vertices, so pts, uv and col are packed from index 0
					// without gaps.
					for (int j = i; j < i + 3; j++, k++)
					{
						pts[2 * k] = xy[2 * j];
						pts[2 * k + 1] = xy[2 * j + 1];
						if (img != null)
						{
							uv[2 * k] = tc.get(2 * j) * img.getWidth();
							// v is flipped because OBJ texture space starts at the bottom, while
							// bitmap rows start at the top.
							uv[2 * k + 1] = (1 - tc.get(2 * j + 1)) * img.getHeight();
						}
						// Éclairage venant de la caméra
						int g = no == null ? 200 : (int) (80 + 175 * Math.min(1, Math.abs(no.get(3 * j + 2))));
						col[k] = Color.rgb(g, g, g);
					}
				}
				// visible records whether this part kept any triangle in the latest draw.
				if (t != null) t.visible = k > 0;
				if (k == 0) continue;
				Paint paint = new Paint();
				if (img != null) paint.setShader(new BitmapShader(img, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
				// The vertex count passed is the number of floats, 2*k. With a texture the uv
				// array drives the shader and no colours are passed; otherwise the vertices take
				// the per-vertex greys.
				canvas.drawVertices(Canvas.VertexMode.TRIANGLES, 2 * k, pts, 0, img != null ? uv : null, 0, img != null ? null : col, 0, null, 0, 0, paint);
			}
		}
	}
}
