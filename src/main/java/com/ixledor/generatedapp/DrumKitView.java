/*
 * Draws a twelve-pad drum machine on a Canvas and turns touches into drum hits or pad
 * rearrangements. Each pad in a fixed array owns a screen slot set by layoutPads from the view
 * size. Its drum identity can move between slots through swaps, and the order is saved to
 * SharedPreferences as a comma-joined list of piece names. In play mode, onTouchEvent maps each
 * pointer to the pad under it and reports hits to the listener. In move mode, handleMoveModeTouch
 * swaps pad identities by tap pairs or by drag and drop, while onDraw fades each pad's hit
 * animation and keeps requesting frames until the fades end.
 */
package com.ixledor.generatedapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * Custom View drawing a 12-pad drum machine kit on Canvas.
 * Pads can be played with multiple fingers or rearranged in move mode.
 */
public final class DrumKitView extends View {

    /**
     * One grid slot. Piece, codes, labels and LED color form its swappable identity, copied by
     * copyFrom; bounds, hitAnim, lastHitTime and isPressed belong to the slot and stay put when
     * identities are swapped.
     */
    public static class MachinePad {
        public DrumPiece piece;
        public String shortCode;
        public String title;
        public String subLabel;
        public int ledColor;

        /**
         * Set by layoutPads after a size change and empty until then, so contains returns false
         * for every touch before the first layout.
         */
        public final RectF bounds = new RectF();
        /**
         * Fade level that starts at 1 right after a hit and falls to 0; onDraw recomputes it from
         * lastHitTime each frame.
         */
        public float hitAnim = 0f;
        /**
         * SystemClock.uptimeMillis of the last hit or swap, used as the reference for the fade in
         * onDraw.
         */
        public long lastHitTime = 0;
        /**
         * True while a play-mode pointer rests on this pad; cleared on pointer up, on cancel, or
         * when that finger slides onto another pad.
         */
        public boolean isPressed = false;

        public MachinePad(DrumPiece piece, String shortCode, String title, String subLabel, int ledColor) {
            this.piece = piece;
            this.shortCode = shortCode;
            this.title = title;
            this.subLabel = subLabel;
            this.ledColor = ledColor;
        }

        /**
         * Copies only the identity fields, so the slot's bounds and animation state remain as they
         * were.
         */
        public void copyFrom(MachinePad template) {
            this.piece = template.piece;
            this.shortCode = template.shortCode;
            this.title = template.title;
            this.subLabel = template.subLabel;
            this.ledColor = template.ledColor;
        }

        public boolean contains(float x, float y) {
            return bounds.contains(x, y);
        }
    }

    /**
     * Callback for the host: onDrumHit for each play-mode trigger, and onPadOrderChanged after a
     * swap or reset.
     */
    public interface DrumHitListener {
        void onDrumHit(DrumPiece piece, float velocityGain);
        void onPadOrderChanged();
    }

    /**
     * Default identities in slot order, filled row by row with four per row, so the first four
     * entries form the top row. These shared instances are only read: initPads makes fresh copies
     * and copyFrom always writes into pads.
     */
    private static final MachinePad[] DEFAULT_TEMPLATES = new MachinePad[]{
        new MachinePad(DrumPiece.CRASH_1, "CY1", "CRASH 1", "16\" Fast", 0xFFF59E0B),
        new MachinePad(DrumPiece.CRASH_2, "CY2", "CRASH 2", "18\" Heavy", 0xFFEA580C),
        new MachinePad(DrumPiece.RIDE, "RD", "RIDE", "20\" Tinny", 0xFF10B981),
        new MachinePad(DrumPiece.HIHAT_PEDAL, "PDL", "HH PEDAL", "Foot Chick", 0xFFEAB308),

        new MachinePad(DrumPiece.TOM_HIGH, "HT", "HI TOM", "10\" Rack", 0xFF8B5CF6),
        new MachinePad(DrumPiece.TOM_MID, "MT", "MID TOM", "12\" Rack", 0xFF6366F1),
        new MachinePad(DrumPiece.TOM_FLOOR, "FT", "FLR TOM", "16\" Deep", 0xFFA855F7),
        new MachinePad(DrumPiece.HIHAT_CLOSED, "CH", "CLOSED HH", "Tight Stick", 0xFFFACC15),

        new MachinePad(DrumPiece.KICK, "BD", "BASS DRUM", "22\" Punch", 0xFFEF4444),
        new MachinePad(DrumPiece.SNARE, "SD", "SNARE", "14\" Steel", 0xFF3B82F6),
        new MachinePad(DrumPiece.HIHAT_OPEN, "OH", "OPEN HH", "Wide Sizzle", 0xFFFDE047),
        new MachinePad(DrumPiece.COWBELL, "CB", "COWBELL", "Acoustic / 808", 0xFF14B8A6)
    };

    /**
     * Holds twelve MachinePad objects that are never replaced. Swaps, resets and loading rewrite
     * their fields instead, so references held in activePointers keep pointing at the same slots.
     */
    private final MachinePad[] pads = new MachinePad[12];
    private DrumHitListener listener;
    private final SharedPreferences prefs;

    private boolean isMoveMode = false;
    /**
     * Slot picked by the first tap of a tap-to-swap pair, or -1 when none is picked.
     */
    private int selectedPadIndex = -1;
    /**
     * Slot under the finger when a move-mode gesture began, or -1; dragX and dragY track that
     * finger for the ghost drawing.
     */
    private int draggedPadIndex = -1;
    private float dragX = 0f;
    private float dragY = 0f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint subTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint codePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint moveDashedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    /**
     * Maps each play-mode pointer id to the pad it last triggered. A lifting finger releases only
     * its own pad, and a sliding finger retriggers only when it enters a different pad.
     */
    private final Map<Integer, MachinePad> activePointers = new HashMap<>();

    public DrumKitView(Context context) {
        super(context);
        // Pads must be built after prefs is assigned, because initPads reads the saved order.
        this.prefs = context.getSharedPreferences("pocket808_pad_layout", Context.MODE_PRIVATE);
        initPads();
        initPaints();
    }

    private void initPads() {
        for (int i = 0; i < pads.length; i++) {
            MachinePad t = DEFAULT_TEMPLATES[i];
            // A new instance per slot, so later copyFrom calls never alter DEFAULT_TEMPLATES;
            // loadSavedPadOrder then overwrites identities if a valid order was saved.
            pads[i] = new MachinePad(t.piece, t.shortCode, t.title, t.subLabel, t.ledColor);
        }
        loadSavedPadOrder();
    }

    private void initPaints() {
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setFakeBoldText(true);

        subTextPaint.setTextAlign(Paint.Align.CENTER);
        subTextPaint.setColor(0xFF94A3B8);

        codePaint.setColor(0xFFE2E8F0);
        codePaint.setFakeBoldText(true);

        strokePaint.setStyle(Paint.Style.STROKE);

        moveDashedPaint.setStyle(Paint.Style.STROKE);
        moveDashedPaint.setColor(0xFFF59E0B);
        moveDashedPaint.setStrokeWidth(dp(2));
        // Dash lengths come from dp, which rounds to whole pixels; at density 2 this gives 8 px
        // dashes with 6 px gaps.
        moveDashedPaint.setPathEffect(new DashPathEffect(new float[]{dp(4), dp(3)}, 0));
    }

    public void setListener(DrumHitListener l) {
        this.listener = l;
    }

    public boolean isMoveMode() {
        return isMoveMode;
    }

    /**
     * Entering or leaving move mode drops any half-finished selection or drag, so a stale index
     * cannot cause a swap in the new mode.
     */
    public void setMoveMode(boolean move) {
        this.isMoveMode = move;
        selectedPadIndex = -1;
        draggedPadIndex = -1;
        invalidate();
    }

    /**
     * Slot i gets template i again; the default order is then saved and the host notified, as
     * after a swap.
     */
    public void resetPadOrder() {
        for (int i = 0; i < pads.length; i++) {
            pads[i].copyFrom(DEFAULT_TEMPLATES[i]);
        }
        savePadOrder();
        invalidate();
        if (listener != null) listener.onPadOrderChanged();
    }

    /**
     * Stores piece names joined by commas in slot order, for example "CRASH_1,CRASH_2,RIDE,..."
     * for the defaults; apply writes asynchronously.
     */
    private void savePadOrder() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pads.length; i++) {
            if (i > 0) sb.append(",");
            sb.append(pads[i].piece.name());
        }
        prefs.edit().putString("pad_order", sb.toString()).apply();
    }

    /**
     * Rebuilds identities from the saved list, and changes nothing unless the list splits into
     * exactly twelve entries.
     */
    private void loadSavedPadOrder() {
        String savedOrder = prefs.getString("pad_order", null);
        if (savedOrder == null || savedOrder.isEmpty()) return;

        String[] parts = savedOrder.split(",");
        if (parts.length != pads.length) return;

        for (int i = 0; i < pads.length; i++) {
            try {
                // valueOf throws IllegalArgumentException for an unknown name. The catch below
                // then leaves that slot with its default identity, and the loop continues with the
                // next slot.
                DrumPiece piece = DrumPiece.valueOf(parts[i]);
                // Click pieces have no pad of their own; map them to COWBELL
                if (piece == DrumPiece.CLICK_ACCENT || piece == DrumPiece.CLICK_NORMAL) {
                    piece = DrumPiece.COWBELL;
                }
                MachinePad template = findTemplateForPiece(piece);
                if (template != null) {
                    pads[i].copyFrom(template);
                }
            } catch (Exception e) {
                // Ignore corrupted enum piece
            }
        }
    }

    /**
     * Returns the first template holding the piece, or the first template in the array when none
     * matches, so the result is never null.
     */
    private MachinePad findTemplateForPiece(DrumPiece piece) {
        for (MachinePad t : DEFAULT_TEMPLATES) {
            if (t.piece == piece) return t;
        }
        return DEFAULT_TEMPLATES[0];
    }

    /**
     * Hands out the live array, so callers see later swaps and animation changes.
     */
    public MachinePad[] getPads() {
        return pads;
    }

    /**
     * Lights every slot currently holding the piece without calling the listener, so it can show
     * hits that did not come from a touch on this view.
     */
    public void triggerPadAnimation(DrumPiece piece) {
        for (int i = 0; i < pads.length; i++) {
            if (pads[i].piece == piece) {
                pads[i].hitAnim = 1.0f;
                pads[i].lastHitTime = SystemClock.uptimeMillis();
            }
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutPads(w, h);
    }

    /**
     * Worked example at density 2 on a 1080 x 600 view: chassis margins are 28 and 56, padding and
     * gap are 12, and the available area is 1000 x 520. Width gives (1000-36)/4 = 241 and height
     * gives (520-24)/3 = 165.3, so pads are 165.3 px square. The grid then spans 697.3 px,
     * starting at x = 40 + 151.3, and starts at y = 68 because height is the tight side.
     */
    private void layoutPads(int w, int h) {
        // A zero size occurs before the view is measured; bounds stay empty until a real size
        // arrives.
        if (w <= 0 || h <= 0) return;

        float leftChassisWidth = dp(14);
        float topChassisHeight = dp(28);
        float padding = dp(6);

        float availableWidth = w - (leftChassisWidth * 2) - (padding * 2);
        float availableHeight = h - topChassisHeight - (padding * 2);

        // 4 columns, 3 rows
        int cols = 4;
        int rows = 3;
        float gap = dp(6);
        
        float padSize = Math.min(
            (availableWidth - gap * (cols - 1)) / cols,
            (availableHeight - gap * (rows - 1)) / rows
        );
        // The 40 dp floor wins even when the computed size is smaller. The grid then needs more
        // than the available area, and the centering term below turns negative.
        padSize = Math.max(padSize, dp(40)); // Min pad size

        float startX = leftChassisWidth + padding + (availableWidth - (padSize * cols + gap * (cols - 1))) / 2f;
        float startY = topChassisHeight + padding + (availableHeight - (padSize * rows + gap * (rows - 1))) / 2f;

        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                int idx = r * cols + c;
                if (idx < pads.length) {
                    float left = startX + c * (padSize + gap);
                    float top = startY + r * (padSize + gap);
                    pads[idx].bounds.set(left, top, left + padSize, top + padSize);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        int actionIndex = event.getActionIndex();
        // Used only by the down and up cases; ACTION_MOVE reads every pointer itself.
        int pointerId = event.getPointerId(actionIndex);

        // Move mode consumes every event, so play-mode pointer tracking never runs while pads are
        // being rearranged.
        if (isMoveMode) {
            handleMoveModeTouch(event);
            return true;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                float touchX = event.getX(actionIndex);
                float touchY = event.getY(actionIndex);
                MachinePad hitPad = findPadAt(touchX, touchY);
                // A touch on a gap or the chassis is still consumed, so a later move of that
                // finger can enter a pad and trigger it.
                if (hitPad != null) {
                    hitPad.isPressed = true;
                    activePointers.put(pointerId, hitPad);
                    onPadTriggered(hitPad);
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                // Only the pad this pointer holds is released; other fingers keep their pads
                // pressed.
                MachinePad previousPad = activePointers.remove(pointerId);
                if (previousPad != null) {
                    previousPad.isPressed = false;
                    invalidate();
                }
                return true;
            }
            // A move event carries every pointer, so each one is checked. Sliding across pads
            // triggers each newly entered pad once, while leaving the grid keeps the old pad
            // mapped and pressed.
            case MotionEvent.ACTION_MOVE: {
                int count = event.getPointerCount();
                for (int i = 0; i < count; i++) {
                    int currentId = event.getPointerId(i);
                    float touchX = event.getX(i);
                    float touchY = event.getY(i);
                    MachinePad hitPad = findPadAt(touchX, touchY);
                    MachinePad oldPad = activePointers.get(currentId);
                    if (hitPad != null && hitPad != oldPad) {
                        if (oldPad != null) oldPad.isPressed = false;
                        hitPad.isPressed = true;
                        activePointers.put(currentId, hitPad);
                        onPadTriggered(hitPad);
                    }
                }
                return true;
            }
            // The gesture was taken away, so all pads are released and the pointer map is emptied.
            case MotionEvent.ACTION_CANCEL: {
                for (int i = 0; i < pads.length; i++) pads[i].isPressed = false;
                activePointers.clear();
                invalidate();
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Reads only the first pointer's coordinates. There are two ways to swap. Tap slot 2, then put
     * a finger down on slot 5, which swaps at once. Or press slot 0 with nothing selected and
     * release over slot 3, which swaps on release and clears the selection.
     */
    private void handleMoveModeTouch(MotionEvent event) {
        int action = event.getActionMasked();
        float x = event.getX();
        float y = event.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                draggedPadIndex = findPadIndexAt(x, y);
                dragX = x;
                dragY = y;
                if (draggedPadIndex >= 0) {
                    if (selectedPadIndex == -1) {
                        selectedPadIndex = draggedPadIndex;
                    } else if (selectedPadIndex == draggedPadIndex) {
                        // Tapping the selected slot again deselects it, but draggedPadIndex stays
                        // set, so releasing over another slot still swaps.
                        selectedPadIndex = -1;
                    } else {
                        swapPads(selectedPadIndex, draggedPadIndex);
                        selectedPadIndex = -1;
                        // Clearing the drag here keeps the following ACTION_UP from swapping the
                        // same pair a second time.
                        draggedPadIndex = -1;
                    }
                }
                invalidate();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                dragX = x;
                dragY = y;
                invalidate();
                break;
            }
            // A release on the same slot or off the grid leaves the order unchanged, and any
            // selection made at ACTION_DOWN survives for a later tap.
            case MotionEvent.ACTION_UP: {
                if (draggedPadIndex >= 0) {
                    int targetIndex = findPadIndexAt(x, y);
                    if (targetIndex >= 0 && targetIndex != draggedPadIndex) {
                        swapPads(draggedPadIndex, targetIndex);
                        selectedPadIndex = -1;
                    }
                    draggedPadIndex = -1;
                }
                invalidate();
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                draggedPadIndex = -1;
                invalidate();
                break;
            }
        }
    }

    /**
     * Swaps identities rather than array entries, so each slot keeps its bounds. Both slots flash,
     * the order is saved and the host is notified.
     */
    private void swapPads(int index1, int index2) {
        if (index1 < 0 || index1 >= pads.length || index2 < 0 || index2 >= pads.length) return;

        // A separate copy is needed because copying index2 into index1 first would overwrite the
        // values that index2 must receive.
        MachinePad temp = new MachinePad(
            pads[index1].piece,
            pads[index1].shortCode,
            pads[index1].title,
            pads[index1].subLabel,
            pads[index1].ledColor
        );

        pads[index1].copyFrom(pads[index2]);
        pads[index2].copyFrom(temp);

        pads[index1].hitAnim = 1.0f;
        pads[index1].lastHitTime = SystemClock.uptimeMillis();

        pads[index2].hitAnim = 1.0f;
        pads[index2].lastHitTime = SystemClock.uptimeMillis();

        savePadOrder();
        if (listener != null) {
            listener.onPadOrderChanged();
        }
    }

    /**
     * Returns the first pad whose bounds contain the point; with a positive gap the slots cannot
     * overlap.
     */
    private MachinePad findPadAt(float x, float y) {
        for (int i = 0; i < pads.length; i++) {
            if (pads[i].contains(x, y)) return pads[i];
        }
        return null;
    }

    private int findPadIndexAt(float x, float y) {
        for (int i = 0; i < pads.length; i++) {
            if (pads[i].contains(x, y)) return i;
        }
        return -1;
    }

    /**
     * Each touch hit is reported at full velocity 1.0; the flash starts at full strength and fades
     * in onDraw.
     */
    private void onPadTriggered(MachinePad pad) {
        pad.hitAnim = 1.0f;
        pad.lastHitTime = SystemClock.uptimeMillis();

        if (listener != null) {
            listener.onDrumHit(pad.piece, 1.0f);
        }
        invalidate();
    }

    /**
     * Drawing order sets the layering: chassis, header, side panels, pads, and the drag ghost on
     * top.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) return;

        drawChassis(canvas, w, h);
        drawHeader(canvas, w);

        // Draw wood panels
        drawWoodPanels(canvas, w, h);

        // Draw square grid pads
        long now = SystemClock.uptimeMillis();
        boolean animationActive = false;

        for (int i = 0; i < pads.length; i++) {
            MachinePad pad = pads[i];
            if (pad.hitAnim > 0.01f) {
                float elapsedSec = (now - pad.lastHitTime) / 1000f;
                // Linear fade over about 154 ms. At 100 ms after a hit, 1 - 0.1 * 6.5 gives 0.35;
                // from about 154 ms on it is 0.
                pad.hitAnim = Math.max(0f, 1.0f - elapsedSec * 6.5f);
                animationActive = true;
            } else {
                // Values at or below 0.01 snap to 0 so the frame loop can stop.
                pad.hitAnim = 0f;
            }
            drawSquarePad(canvas, pad, i);
        }

        // Ghost pad following the finger while dragging in move mode
        if (isMoveMode && draggedPadIndex >= 0) {
            drawDragGhost(canvas, pads[draggedPadIndex]);
        }

        // Keeps requesting frames while any pad was still fading when this frame began. One extra
        // frame after the last fade lets that pad settle at 0.
        if (animationActive) {
            postInvalidateOnAnimation();
        }
    }

    /**
     * The shader is removed after use because paint is shared with the later drawing methods.
     */
    private void drawChassis(Canvas canvas, int w, int h) {
        LinearGradient bodyGrad = new LinearGradient(0, 0, 0, h,
                new int[]{0xFF20232B, 0xFF17191F, 0xFF101216},
                new float[]{0f, 0.45f, 1f},
                Shader.TileMode.CLAMP);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(bodyGrad);
        canvas.drawRect(0, 0, w, h, paint);
        paint.setShader(null);

        strokePaint.setColor(0x0CFFFFFF);
        strokePaint.setStrokeWidth(dp(1));
        float step = dp(5);
        // Horizontal lines every 5 dp across the full height form a faint texture over the body.
        for (float ly = 0; ly < h; ly += step) {
            canvas.drawLine(0, ly, w, ly, strokePaint);
        }
    }

    /**
     * The header band spans between the side panels, whose 14 dp width matches the chassis margins
     * used in layoutPads.
     */
    private void drawHeader(Canvas canvas, int w) {
        float hHeight = dp(28);
        float leftPadding = dp(14);

        paint.setColor(0xFF0D0F13);
        canvas.drawRect(leftPadding, 0, w - leftPadding, hHeight, paint);

        float accentBarHeight = dp(2.2f);
        float accentY = hHeight - dp(7);
        
        paint.setColor(0xFFEF4444); // Red stripe
        canvas.drawRect(leftPadding, accentY, w - leftPadding, accentY + accentBarHeight, paint);
        
        paint.setColor(0xFFF97316); // Orange stripe
        canvas.drawRect(leftPadding, accentY + accentBarHeight, w - leftPadding, accentY + accentBarHeight * 2, paint);

        paint.setColor(0xFFEAB308); // Yellow stripe
        canvas.drawRect(leftPadding, accentY + accentBarHeight * 2, w - leftPadding, accentY + accentBarHeight * 3, paint);

        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setColor(0xFFF8FAFC);
        textPaint.setTextSize(sp(12));
        textPaint.setFakeBoldText(true);
        canvas.drawText("POCKET-808  RHYTHM COMPOSER", leftPadding + dp(8), dp(15), textPaint);

        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setTextSize(sp(9.5f));
        if (isMoveMode) {
            textPaint.setColor(0xFFFBBF24);
            canvas.drawText("⇄ MOVE MODE ACTIVE (TAP TO SWAP)", w - leftPadding - dp(10), dp(15), textPaint);
        } else {
            textPaint.setColor(0xFF34D399);
            canvas.drawText("12 SQUARE PADS", w - leftPadding - dp(10), dp(15), textPaint);
        }
        // textPaint is shared; drawSquarePad and drawDragGhost expect center alignment, so it is
        // restored here.
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    private void drawWoodPanels(Canvas canvas, int w, int h) {
        float sw = dp(14);
        
        // Left side wood panel
        LinearGradient woodGrad = new LinearGradient(0, 0, sw, 0, 
                new int[]{0xFF3E1C0F, 0xFF5D2D18, 0xFF2B1208},
                new float[]{0f, 0.6f, 1f},
                Shader.TileMode.CLAMP);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(woodGrad);
        canvas.drawRect(0, 0, sw, h, paint);

        // Right side wood panel
        LinearGradient woodGradRight = new LinearGradient(w - sw, 0, w, 0,
                new int[]{0xFF2B1208, 0xFF5D2D18, 0xFF3E1C0F},
                new float[]{0f, 0.4f, 1f},
                Shader.TileMode.CLAMP);
        paint.setShader(woodGradRight);
        canvas.drawRect(w - sw, 0, w, h, paint);
        paint.setShader(null);

        // Borders around wood panels
        strokePaint.setColor(0xFF1A0A04);
        strokePaint.setStrokeWidth(dp(1.5f));
        canvas.drawLine(sw, 0, sw, h, strokePaint);
        canvas.drawLine(w - sw, 0, w - sw, h, strokePaint);
    }

    private void drawSquarePad(Canvas canvas, MachinePad pad, int index) {
        RectF bounds = pad.bounds;
        float cornerRadius = dp(7);
        // A pad looks pushed while held, or during roughly the first 77 ms of a fade while hitAnim
        // is above 0.5.
        boolean padDown = pad.isPressed || pad.hitAnim > 0.5f;

        // Draw base shell
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF090A0D);
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);

        // Draw outer molded frame
        strokePaint.setColor(0xFF22262E);
        strokePaint.setStrokeWidth(dp(1.2f));
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, strokePaint);

        // Draw internal recessed square button
        float buttonMargin = dp(3);
        RectF buttonRect = new RectF(
            bounds.left + buttonMargin,
            bounds.top + buttonMargin,
            bounds.right - buttonMargin,
            bounds.bottom - buttonMargin
        );

        if (padDown) {
            // Shifts the key down 1.8 dp (rounded by dp) to look pressed; the LED and labels below
            // follow the shifted rect.
            buttonRect.offset(0, dp(1.8f));
        }

        // Draw rubber key gradient
        int gradTop = padDown ? 0xFF151619 : 0xFF30343D;
        int gradBot = padDown ? 0xFF0E0F12 : 0xFF22252C;
        
        LinearGradient buttonGrad = new LinearGradient(
            buttonRect.left, buttonRect.top,
            buttonRect.left, buttonRect.bottom,
            gradTop, gradBot,
            Shader.TileMode.CLAMP
        );
        paint.setShader(buttonGrad);
        canvas.drawRoundRect(buttonRect, cornerRadius - dp(1), cornerRadius - dp(1), paint);
        paint.setShader(null);

        // LED rim glow
        float highlightValue = pad.hitAnim;
        // A held pad always shows full glow, even after its fade has ended.
        if (pad.isPressed) highlightValue = Math.max(highlightValue, 1.0f);

        if (highlightValue > 0.05f) {
            int color = pad.ledColor;
            // Blending toward 0x00FFFFFF also lowers alpha: at full highlight the ratio 0.4 leaves
            // alpha near 153, after the int cast truncates.
            int highlightColor = blendColors(color, 0x00FFFFFF, 0.4f * highlightValue);
            
            strokePaint.setColor(highlightColor);
            // The rim width scales with the highlight, from 4.5 dp at full strength and shrinking
            // as the fade runs; dp rounds, so thin widths become whole pixels.
            strokePaint.setStrokeWidth(dp(4.5f * highlightValue));
            canvas.drawRoundRect(buttonRect, cornerRadius, cornerRadius, strokePaint);

            strokePaint.setColor(blendColors(color, 0xFFFFFFFF, 0.5f * highlightValue));
            strokePaint.setStrokeWidth(dp(2.5f));
            canvas.drawRoundRect(buttonRect, cornerRadius, cornerRadius, strokePaint);
        } else {
            strokePaint.setStrokeWidth(dp(1.2f));
            strokePaint.setColor(0x33FFFFFF); // Top-edge highlight
            path.reset();
            path.moveTo(buttonRect.left + cornerRadius, buttonRect.top);
            path.lineTo(buttonRect.right - cornerRadius, buttonRect.top);
            canvas.drawPath(path, strokePaint);

            strokePaint.setColor(0x44000000); // Soft bottom shadow
            path.reset();
            path.moveTo(buttonRect.left + cornerRadius, buttonRect.bottom);
            path.lineTo(buttonRect.right - cornerRadius, buttonRect.bottom);
            canvas.drawPath(path, strokePaint);
        }

        // LED indicator on top right of pad
        float ledX = buttonRect.right - dp(9);
        float ledY = buttonRect.top + dp(9);
        float ledR = dp(3.5f);
        
        // Outer dark frame of LED
        paint.setColor(0xFF0F1116);
        canvas.drawCircle(ledX, ledY, ledR + dp(1.2f), paint);
        
        // LED, dimmed when idle
        boolean ledAnimating = highlightValue > 0.05f;
        // Idle LEDs mix 78 percent of 0xFF1E293B into the pad color, so the lit state stands out.
        int ledColor = ledAnimating ? pad.ledColor : blendColors(pad.ledColor, 0xFF1E293B, 0.78f);
        paint.setColor(ledColor);
        canvas.drawCircle(ledX, ledY, ledR, paint);

        // Glow ring around the lit LED
        if (ledAnimating) {
            strokePaint.setColor(blendColors(pad.ledColor, 0x00FFFFFF, 0.45f));
            strokePaint.setStrokeWidth(dp(2.2f));
            canvas.drawCircle(ledX, ledY, ledR + dp(2), strokePaint);
        }

        // Draw pad IDs
        codePaint.setTextSize(sp(10.5f));
        codePaint.setColor(padDown ? 0xFF94A3B8 : 0xFFCBD5E1);
        canvas.drawText(pad.shortCode, buttonRect.left + dp(8), buttonRect.top + dp(13), codePaint);

        // Draw Main Text Title
        float centerX = buttonRect.centerX();
        float centerY = buttonRect.centerY();

        textPaint.setTextSize(sp(13));
        textPaint.setColor(padDown ? 0xFFF1F5F9 : 0xFFFFFFFF);
        canvas.drawText(pad.title, centerX, centerY + dp(2), textPaint);

        // Draw Sub Description & Current Kit Style indicator
        SoundEngine engine = SoundEngine.getInstance(getContext());
        // The engine is looked up for every pad on every frame, and the name of the style it
        // returns for the piece is appended in brackets to the sub-label.
        KitSoundStyle style = engine.getPadStyle(pad.piece);
        
        subTextPaint.setTextSize(sp(8.5f));
        subTextPaint.setColor(padDown ? 0xFF64748B : 0xFF94A3B8);
        String labelWithStyle = pad.subLabel + " [" + style.name() + "]";
        canvas.drawText(labelWithStyle, centerX, buttonRect.bottom - dp(6), subTextPaint);

        // Draw move-mode highlights and position numbers if in Move Mode
        if (isMoveMode) {
            boolean isSelected = (index == selectedPadIndex);
            if (isSelected) {
                strokePaint.setColor(0xFFFBBF24);
                strokePaint.setStrokeWidth(dp(2.8f));
                canvas.drawRoundRect(buttonRect, cornerRadius, cornerRadius, strokePaint);
            } else {
                canvas.drawRoundRect(buttonRect, cornerRadius, cornerRadius, moveDashedPaint);
            }

            textPaint.setTextSize(sp(8.5f));
            textPaint.setColor(isSelected ? 0xFFFBBF24 : 0xFF94A3B8);
            // textPaint is still center-aligned here, so the slot number is centered on a point 12
            // dp from the key's left edge.
            canvas.drawText("#" + (index + 1), buttonRect.left + dp(12), buttonRect.bottom - dp(6), textPaint);
        }
    }

    /**
     * The ghost is a square the size of a slot, centered on the last finger position and labeled
     * with the dragged slot's title; it is not clipped to the grid.
     */
    private void drawDragGhost(Canvas canvas, MachinePad pad) {
        float size = pad.bounds.width();
        RectF ghostRect = new RectF(
            dragX - size / 2f,
            dragY - size / 2f,
            dragX + size / 2f,
            dragY + size / 2f
        );

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xCC20232B);
        canvas.drawRoundRect(ghostRect, dp(8), dp(8), paint);

        strokePaint.setColor(0xFFF59E0B);
        strokePaint.setStrokeWidth(dp(2.5f));
        canvas.drawRoundRect(ghostRect, dp(8), dp(8), strokePaint);

        textPaint.setTextSize(sp(13));
        textPaint.setColor(0xFFFFFFFF);
        canvas.drawText(pad.title, ghostRect.centerX(), ghostRect.centerY() + dp(4), textPaint);
    }

    /**
     * Mixes each ARGB channel linearly, with ratio 0 giving color1 and ratio 1 giving color2; the
     * casts truncate, so halfway between 0 and 255 gives 127.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;
        int a = (int) (Color.alpha(color1) * inverseRatio + Color.alpha(color2) * ratio);
        int r = (int) (Color.red(color1) * inverseRatio + Color.red(color2) * ratio);
        int g = (int) (Color.green(color1) * inverseRatio + Color.green(color2) * ratio);
        int b = (int) (Color.blue(color1) * inverseRatio + Color.blue(color2) * ratio);
        return Color.argb(a, r, g, b);
    }

    /**
     * Rounds to whole pixels, so dp(2.2f) at density 2 returns 4 rather than 4.4.
     */
    private int dp(float dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Not rounded, so fractional text sizes are kept; scaledDensity includes the user's font
     * scale.
     */
    private float sp(float sp) {
        return sp * getResources().getDisplayMetrics().scaledDensity;
    }
}
