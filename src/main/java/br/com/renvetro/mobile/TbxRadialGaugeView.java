/*
 * Draws a fixed-height dashboard strip. On the left, a 270° ring shows the compliance score in a
 * color set by thresholds, with the percentage and a subtitle. On the right, three labelled bars
 * show battery, RAM and storage use. updateMetrics clamps and stores the values and requests a
 * redraw; onDraw only reads them. Sizes are in dp scaled by screen density. Paints and rects are
 * allocated once and reused on every draw. subPaint is changed by both the subtitle and each bar
 * row, so each sets its own align, size and color first.
 */
package br.com.renvetro.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

public class TbxRadialGaugeView extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint subPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringRect = new RectF();
    private final RectF barRect = new RectF();

    /**
     * These values are shown until updateMetrics is first called.
     */
    private int complianceScore = 95;
    private int batteryPct = 100;
    private int ramUsedPct = 45;
    private int storageUsedPct = 35;
    private String statusSubtitle = "Protegido";

    public TbxRadialGaugeView(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;

        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(10f * density);
        trackPaint.setColor(Color.parseColor("#1E293B"));
        trackPaint.setStrokeCap(Paint.Cap.ROUND);

        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(10f * density);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);

        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        textPaint.setTextAlign(Paint.Align.CENTER);

        subPaint.setColor(Color.parseColor("#94A3B8"));
        subPaint.setTextAlign(Paint.Align.LEFT);

        barBgPaint.setStyle(Paint.Style.FILL);
        barBgPaint.setColor(Color.parseColor("#1E293B"));

        barFillPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Each value is clamped to 0..100, so 130 becomes 100 and -5 becomes 0. A null subtitle falls
     * back to "Protegido".
     */
    public void updateMetrics(int score, int battery, int ram, int storage, String subtitle) {
        this.complianceScore = Math.max(0, Math.min(100, score));
        this.batteryPct = Math.max(0, Math.min(100, battery));
        this.ramUsedPct = Math.max(0, Math.min(100, ram));
        this.storageUsedPct = Math.max(0, Math.min(100, storage));
        this.statusSubtitle = (subtitle != null) ? subtitle : "Protegido";
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is taken from the spec size whatever its mode. Height is fixed at 146 dp, for
        // example 292 px at density 2.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        float density = getResources().getDisplayMetrics().density;
        int desiredHeight = (int)(146 * density);
        setMeasuredDimension(width, desiredHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float width = getWidth();
        float height = getHeight();

        // 1. DESENHA O MOSTRADOR RADIAL DE CONFORMIDADE (ESQUERDA)
        float radius = 47f * density;
        // With center 62 dp and radius 47 dp, the ring plus half its 10 dp stroke spans 10..114
        // dp, clear of the bar column at 132 dp.
        float cx = 62f * density;
        float cy = height / 2f;

        ringRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // Angles run clockwise from 3 o'clock. Starting at 135° (lower left) and sweeping 270°
        // ends at 45° (lower right), which leaves a 90° gap at the bottom.
        canvas.drawArc(ringRect, 135f, 270f, false, trackPaint);

        int activeColor;
        // A score of 85 or more is green, 60 to 84 is amber, and below 60 is red.
        if (complianceScore >= 85) {
            activeColor = Color.parseColor("#10B981"); // Verde Esmeralda
        } else if (complianceScore >= 60) {
            activeColor = Color.parseColor("#F59E0B"); // Âmbar Alerta
        } else {
            activeColor = Color.parseColor("#EF4444"); // Vermelho Perigo
        }

        arcPaint.setColor(activeColor);
        // The arc is the score's share of 270°. For example, 95 gives 256.5°.
        float sweepAngle = complianceScore / 100f * 270f;
        canvas.drawArc(ringRect, 135f, sweepAngle, false, arcPaint);

        textPaint.setTextSize(21f * density);
        // The baseline sits 4 dp below the center so the digits appear roughly centered in the
        // ring.
        canvas.drawText(complianceScore + "%", cx, cy + (4f * density), textPaint);

        subPaint.setTextAlign(Paint.Align.CENTER);
        subPaint.setTextSize(10.5f * density);
        // The subtitle color stays the same whatever the score color is.
        subPaint.setColor(Color.parseColor("#6EE7B7"));
        canvas.drawText(statusSubtitle, cx, cy + (20f * density), subPaint);

        // 2. DESENHA LISTAS DE BARRAS (BATERIA, RAM E ARMAZENAMENTO)
        float barLeft = 132f * density;
        // Bars stretch to 12 dp from the right edge but never below 80 dp. On views narrower than
        // 224 dp (132 + 80 + 12), they run past the right edge.
        float barWidth = Math.max(80f * density, width - barLeft - 12f * density);

        // Row baselines are 28, 68 and 108 dp, and each bar sits 6..14 dp below its baseline. The
        // last bar therefore ends at 122 dp, within the 146 dp height.
        drawBarRow(canvas, density, barLeft, 28f * density, barWidth, "Bateria", batteryPct + "%", batteryPct, Color.parseColor("#10B981"));

        drawBarRow(canvas, density, barLeft, 68f * density, barWidth, "Memoria RAM em uso", ramUsedPct + "%", ramUsedPct, Color.parseColor("#38BDF8"));

        drawBarRow(canvas, density, barLeft, 108f * density, barWidth, "Armazenamento ocupado", storageUsedPct + "%", storageUsedPct, Color.parseColor("#A78BFA"));
    }

    private void drawBarRow(Canvas canvas, float density, float left, float topY, float barWidth, String title, String percentTxt, int percentVal, int barColor) {
        subPaint.setTextAlign(Paint.Align.LEFT);
        subPaint.setTextSize(11.5f * density);
        subPaint.setColor(Color.parseColor("#E2E8F0"));
        canvas.drawText(title, left, topY, subPaint);

        // The percentage is right-aligned to the bar's right end, on the same baseline as the
        // title.
        subPaint.setTextAlign(Paint.Align.RIGHT);
        subPaint.setColor(Color.parseColor("#94A3B8"));
        canvas.drawText(percentTxt, left + barWidth, topY, subPaint);

        float barTop = topY + 6f * density;
        float barBottom = barTop + 8f * density;
        float cornerRadius = 4f * density;

        barRect.set(left, barTop, left + barWidth, barBottom);
        canvas.drawRoundRect(barRect, cornerRadius, cornerRadius, barBgPaint);

        barFillPaint.setColor(barColor);
        // The fill has a minimum of 6 dp so that 0% still shows a small rounded cap. For example,
        // with a 200 dp bar, 40% gives 80 dp, while 1% gives 2 dp, which is raised to 6 dp.
        float fillWidth = Math.max(6f * density, barWidth * (percentVal / 100f));
        barRect.set(left, barTop, left + fillWidth, barBottom);
        canvas.drawRoundRect(barRect, cornerRadius, cornerRadius, barFillPaint);
    }
}
