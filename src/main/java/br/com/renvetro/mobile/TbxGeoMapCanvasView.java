/*
 * Draws a fixed-height, radar-style panel: rounded background, cross axes, three rings with the
 * middle one in the fence colour, breadcrumb dots placed relative to the current position, a halo
 * and centre dot coloured by fix state, and two text lines. updatePosition replaces all drawn
 * state and calls invalidate, so the next onDraw uses it. The current position is always the
 * centre.
 */
package br.com.renvetro.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

public class TbxGeoMapCanvasView extends View {

    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fencePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Centre used until updatePosition is first called. While hasFix is false, the bottom text
     * shows a waiting message instead of these values.
     */
    private double curLat = -26.9194;
    private double curLng = -49.0661;
    private boolean hasFix = false;
    private String fenceLabel = "Radar Geografico Ativo";
    /**
     * Expected to hold objects with lat and lng. Non-object entries are skipped when drawing.
     */
    private JSONArray breadcrumbs = new JSONArray();

    public TbxGeoMapCanvasView(Context ctx) {
        super(ctx);
        // Stroke widths and text size are set in pixels once, from the density at construction.
        float d = ctx.getResources().getDisplayMetrics().density;
        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setColor(Color.parseColor("#060D1A"));
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(1.2f * d);
        ringPaint.setColor(Color.parseColor("#1E3A5F"));
        fencePaint.setStyle(Paint.Style.STROKE);
        fencePaint.setStrokeWidth(2.0f * d);
        fencePaint.setColor(Color.parseColor("#10B981"));
        dotPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.parseColor("#94A3B8"));
        textPaint.setTextSize(11f * d);
    }

    public void updatePosition(boolean hasFix, double lat, double lng, String label, JSONArray breadcrumbs) {
        this.hasFix = hasFix;
        this.curLat = lat;
        this.curLng = lng;
        // A null label becomes "Perimetro" and null breadcrumbs become an empty array, so onDraw
        // never sees null.
        this.fenceLabel = label != null ? label : "Perimetro";
        this.breadcrumbs = breadcrumbs != null ? breadcrumbs : new JSONArray();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the full offered width but ignores heightMeasureSpec. Height is always 185dp, e.g.
        // 508 px at density 2.75.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        float d = getResources().getDisplayMetrics().density;
        int heightPx = (int)(185f * d);
        setMeasuredDimension(width, heightPx);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float d = getResources().getDisplayMetrics().density;
        float w = getWidth();
        float h = getHeight();

        // Fundo estilo Radar/Orbital
        canvas.drawRoundRect(0, 0, w, h, 12f * d, 12f * d, bgPaint);

        float cx = w / 2f;
        float cy = h / 2f;
        // Forty percent of the shorter side. At 1080 by 508 px that is about 203 px.
        float maxRadius = Math.min(w, h) * 0.40f;

        // Eixos em cruz
        canvas.drawLine(cx - maxRadius - 18f * d, cy, cx + maxRadius + 18f * d, cy, ringPaint);
        canvas.drawLine(cx, cy - maxRadius - 10f * d, cx, cy + maxRadius + 10f * d, ringPaint);

        // Círculos aninhados do perímetro de cerca virtual (Rings)
        canvas.drawCircle(cx, cy, maxRadius * 0.35f, ringPaint);
        canvas.drawCircle(cx, cy, maxRadius * 0.70f, fencePaint);
        canvas.drawCircle(cx, cy, maxRadius, ringPaint);

        // --- Desenha os pontos do Breadcrumb Trail ---
        dotPaint.setColor(Color.parseColor("#38BDF8"));
        for (int i = 0; i < breadcrumbs.length(); i++) {
            JSONObject bc = breadcrumbs.optJSONObject(i);
            if (bc == null) continue;
            double bcLat = bc.optDouble("lat", curLat);
            double bcLng = bc.optDouble("lng", curLng);
            // Degree differences from the centre are scaled by 4200 and then by density. Latitude
            // is negated because screen y grows downward. For example, a longitude 0.01 greater
            // gives 42, then 115.5 px right at density 2.75. Missing lat or lng defaults to the
            // centre value, giving zero offset.
            double dx = (bcLng - curLng) * 4200.0;
            double dy = -(bcLat - curLat) * 4200.0;
            // Each axis is clamped separately to ±maxRadius. Far points therefore stick to a
            // square edge, and a corner can sit outside the outer ring.
            float px = cx + Math.max(-maxRadius, Math.min(maxRadius, (float) (dx * d)));
            float py = cy + Math.max(-maxRadius, Math.min(maxRadius, (float) (dy * d)));
            canvas.drawCircle(px, py, 3f * d, dotPaint);
        }

        // --- Círculo de Acurácia ---
        dotPaint.setColor(Color.argb(65, hasFix ? 16 : 245, hasFix ? 185 : 158, hasFix ? 129 : 11));
        canvas.drawCircle(cx, cy, 16f * d, dotPaint);

        // --- Centro (Posição Atual) ---
        dotPaint.setColor(Color.parseColor(hasFix ? "#10B981" : "#F59E0B"));
        canvas.drawCircle(cx, cy, 6.5f * d, dotPaint);

        // Informacões de texto em overlay
        textPaint.setColor(Color.parseColor("#6EE7B7"));
        canvas.drawText(fenceLabel, 12f * d, 18f * d, textPaint);
        textPaint.setColor(Color.parseColor("#94A3B8"));
        // String.format uses the default locale, so the decimal separator can be a comma.
        String coordStr = hasFix ? String.format("GPS: %.5f, %.5f", curLat, curLng) : "Aguardando fixacao GPS / Wi-Fi";
        canvas.drawText(coordStr, 12f * d, h - 10f * d, textPaint);
    }
}
