/*
 * The dashboard's 24-hour history: compliance score, battery and RAM use (0-100) drawn as three
 * lines across the full width of a fixed-height dark panel, with a short legend. With fewer than
 * two samples it shows a one-line waiting text instead.
 */
package br.com.renvetro.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

public class TbxTelemetryChartView extends View {

    private static final String[] SERIES_KEYS = {"compliance_score", "battery_pct", "ram_used_pct"};
    private static final String[] SERIES_LABELS = {"Conformidade", "Bateria", "RAM"};
    private static final int[] SERIES_COLORS = {Color.parseColor("#10B981"), Color.parseColor("#F59E0B"), Color.parseColor("#38BDF8")};

    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** Samples oldest first, as listTelemetrySeries returns them. */
    JSONArray series = new JSONArray();

    public TbxTelemetryChartView(Context ctx) {
        super(ctx);
        float d = ctx.getResources().getDisplayMetrics().density;
        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setColor(Color.parseColor("#060D1A"));
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(1f * d);
        gridPaint.setColor(Color.parseColor("#1E293B"));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2f * d);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setColor(Color.parseColor("#94A3B8"));
        textPaint.setTextSize(10.5f * d);
    }

    public void setSeries(JSONArray samples) {
        this.series = samples != null ? samples : new JSONArray();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        float d = getResources().getDisplayMetrics().density;
        setMeasuredDimension(width, (int) (120f * d));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float d = getResources().getDisplayMetrics().density;
        float w = getWidth();
        float h = getHeight();
        canvas.drawRoundRect(0, 0, w, h, 12f * d, 12f * d, bgPaint);

        int n = series.length();
        if (n < 2) {
            textPaint.setColor(Color.parseColor("#94A3B8"));
            canvas.drawText("Historico 24h: aguardando novas amostras de telemetria...", 12f * d, h / 2f, textPaint);
            return;
        }

        float left = 12f * d;
        float right = w - 12f * d;
        float top = 26f * d;
        float bottom = h - 10f * d;
        for (int g = 0; g <= 2; g++) {
            float y = top + (bottom - top) * g / 2f;
            canvas.drawLine(left, y, right, y, gridPaint);
        }

        float step = (right - left) / (n - 1);
        for (int s = 0; s < SERIES_KEYS.length; s++) {
            linePaint.setColor(SERIES_COLORS[s]);
            float prevX = 0, prevY = 0;
            for (int i = 0; i < n; i++) {
                JSONObject sample = series.optJSONObject(i);
                int v = sample != null ? Math.max(0, Math.min(100, sample.optInt(SERIES_KEYS[s], 0))) : 0;
                float x = left + step * i;
                float y = bottom - (bottom - top) * v / 100f;
                if (i > 0) canvas.drawLine(prevX, prevY, x, y, linePaint);
                prevX = x;
                prevY = y;
            }
            // Legend: one coloured label per line along the top edge.
            textPaint.setColor(SERIES_COLORS[s]);
            canvas.drawText(SERIES_LABELS[s], left + s * 96f * d, 16f * d, textPaint);
        }
    }
}
