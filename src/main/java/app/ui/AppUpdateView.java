/*
 * Builds an app-store screen from the static state held in AppManager, placing every child at
 * absolute coordinates. rebuildContent discards all children and recreates them on each call. It
 * draws the header (logo, titles, reload, update-all and Wi-Fi buttons) and then, depending on
 * AppManager.state, one of three things: a registration panel with a VIN QR code, a centred status
 * message from showMessage, or a scrolling four-column grid with one card per catalog PackageOp.
 * Buttons come from buildActionRow, mostly through createButton. Clicks are wrapped in
 * ClickListener with an AppAction or ActionRunnable code. rowsByPackage and scrollOffset carry
 * lookup and scroll data out of each rebuild.
 */
package app.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.cyroza.geelystore.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Full-screen view that lays out its children at fixed pixel positions through
 * AbsLayout.addPositioned.
 */
public final class AppUpdateView extends AbsLayout {

    public final MainActivity mainActivity;

    /**
     * Scroll container of the grid made by the last rebuild. It is null when that rebuild showed a
     * message or the registration panel. It is read at the start of the next rebuild to capture
     * the scroll position.
     */
    public ScrollView scrollView;
    /**
     * Last captured vertical scroll. When no scroll view exists the old value is kept, so a
     * rebuild that shows a message screen does not lose it.
     */
    public int scrollOffset;
    /**
     * Maps a package name to the DownloadProgressView made for it. It is cleared on every rebuild
     * and refilled only for entries whose AppState exists and is not FAILED. A later entry with
     * the same package name replaces the earlier mapping.
     */
    public final HashMap rowsByPackage;

    /**
     * Returns the SSID, or a fixed placeholder when it is empty. It is called once for measuring
     * and once for the label, so the measured and the shown text match as long as DeviceInfo
     * returns the same value both times.
     */
    private final String getWifiName() {
        String ssid = DeviceInfo.wifiSsid(getContext());
        // Calls length() directly, so DeviceInfo.wifiSsid is expected to return a non-null string.
        return ssid.length() == 0 ? "Không có Wi-Fi" : ssid;
    }

    private final String getWifiIp() {
        // Same pattern as getWifiName: an empty address becomes "--", and a null one would throw.
        String ip = DeviceInfo.localIpAddress();
        return ip.length() == 0 ? "--" : ip;
    }

    /**
     * Rebuilds the whole view from AppManager's current fields. The header is always drawn first.
     * The grid, message and registration branches each end the method in their own place, so only
     * one of them appears per call.
     */
    public final void rebuildContent() {
        // A view with no width or height yet has nothing to lay out against, so the call does
        // nothing until the view has a real size.
        if (getWidth() != 0) {
            if (getHeight() != 0) {
                View view = scrollView;
                // The scroll position is saved before the old scroll view is dropped by
                // removeAllViews below. If there is no scroll view, the previous offset is kept.
                scrollOffset = view != null ? view.getScrollY() : scrollOffset;

                // Every child is recreated on each rebuild, so no view reference from an earlier
                // call stays attached.
                removeAllViews();
                rowsByPackage.clear();
                scrollView = null;

                // pickColor chooses between two fixed ARGB values. The same pattern sets most text
                // and icon colours below.
                int backgroundColor = UiStyles.pickColor(4278916130L, 4293849847L);
                setBackground(new ColorDrawable(backgroundColor));

                float w = getWidth();
                float h = getHeight();

                // Header
                Context ctx = getContext();
                PathHolder logoData = Icons.logo;
                // Logo at x 48, y 32, size 48. The title and subtitle both start at x 116, just
                // right of it.
                addPositioned(new IconSpinnerView(ctx, logoData, 2.0f, -11495169, false), 48.0f, 32.0f, 48.0f, 48.0f);

                Context titleCtx = getContext();
                String titleTxt = "Kho ứng dụng";
                int titleClr = UiStyles.pickColor(4293455608L, 4279180077L);
                addPositioned(new LabelView(titleCtx, titleTxt, 32.0f, 600, titleClr, 38.0f, 160), 116.0f, 24.0f, 900.0f, 38.0f);

                Context subCtx = getContext();
                String subTxt = "Cài đặt và cập nhật ứng dụng cho xe";
                int subClr = UiStyles.pickColor(4288918730L, 4283589242L);
                addPositioned(new LabelView(subCtx, subTxt, 20.0f, 400, subClr, 26.0f, 160), 116.0f, 62.0f, 900.0f, 26.0f);

                Context divCtx = getContext();
                View divider = new View(divCtx);
                int lightDiv = UiStyles.argbWithAlpha(255, 255, 255, 0.06f);
                int darkDiv = UiStyles.argbWithAlpha(15, 30, 50, 0.08f);
                // The divider colour follows AppUtils.useAltGradient, as the other surfaces below
                // do.
                divider.setBackgroundColor(AppUtils.useAltGradient ? darkDiv : lightDiv);
                // One-pixel line at y 111. Everything below starts from the 112-pixel header
                // height.
                addPositioned(divider, 0.0f, 111.0f, w, 1.0f);

                // Header Buttons (Reload, Update all, Wi-Fi)
                boolean isLoading = AppManager.state == LoadState.LOADING;

                // 1. Reload Button
                PathHolder reloadIcn = Icons.refreshWord;
                String reloadDesc = "Làm mới danh sách";
                float btnSize = 64.0f;
                // Made with buildActionRow directly rather than createButton, so isLoading can
                // reach the icon's spinner flag. With null text the button shows only the centred
                // icon.
                View reloadBtn = buildActionRow(ButtonStyle.CONTROL, reloadIcn, null, btnSize, isLoading, reloadDesc);
                // While loading, the button is dimmed and gets no click listener, so a reload
                // cannot be started again until the state changes.
                if (isLoading) {
                    reloadBtn.setAlpha(0.6f);
                } else {
                    ClickListener l = new ClickListener(1, new AppAction(this, 2));
                    reloadBtn.setOnClickListener(l);
                }

                // Header buttons are placed from right to left, and currentRight is always the
                // left edge of the last one placed. For example, w 1920 gives 1920 − 48 − 64 =
                // 1808.
                float currentRight = (w - 48.0f) - btnSize;
                addPositioned(reloadBtn, currentRight, 24.0f, btnSize, btnSize);

                // 2. Update All / Status Button
                int pendingCount = AppManager.getUpdates().size();
                String updateAllTxt = null;
                // An active queue takes priority over the pending count. queueIndex is zero-based,
                // so index 0 of 3 shows "1/3".
                if (AppManager.queueSize > 0) {
                    updateAllTxt = "Đang cập nhật " + (AppManager.queueIndex + 1) + "/" + AppManager.queueSize;
                } else if (pendingCount > 0) {
                    updateAllTxt = "Cập nhật tất cả (" + pendingCount + ")";
                }

                // With no queue and no pending updates, no button is made and currentRight stays
                // at the reload button.
                if (updateAllTxt != null) {
                    // Measured with the icon slot only when no queue runs, matching updIcn being
                    // null during a queue. The width then matches the content buildActionRow lays
                    // out.
                    float btnWidth = measureButtonWidth(updateAllTxt, !(AppManager.queueSize > 0));
                    // Moves left by the button width plus a 16-pixel gap. With btnWidth 300: 1808
                    // − 316 = 1492.
                    currentRight -= btnWidth + 16.0f;

                    PathHolder updIcn = AppManager.queueSize > 0 ? null : Icons.download;
                    // Mask 48 has bit 0x20 set, so createButton passes a null description.
                    View updBtn = createButton(this, ButtonStyle.PRIMARY, updIcn, updateAllTxt, btnWidth, null, 48);
                    if (AppManager.queueSize > 0) {
                        updBtn.setAlpha(0.6f);
                    } else {
                        ClickListener lUpdAll = new ClickListener(1, new AppAction(this, 3));
                        updBtn.setOnClickListener(lUpdAll);
                    }
                    addPositioned(updBtn, currentRight, 24.0f, btnWidth, 64.0f);
                }

                // 3. Wi-Fi Info Button
                float nameW = UiStyles.createTextPaint(20.0f, 600, 0, false).measureText(getWifiName());
                float ipW = UiStyles.createTextPaint(15.0f, 400, 0, false).measureText(getWifiIp());

                // The wider of the two texts plus 2 pixels, capped at 300, plus 64 for the icon
                // side and 20 for the right padding. For example, name 180 and IP 120 give 182 +
                // 84 = 266, leaving 182 for the labels.
                float maxCacheW = Math.max(nameW, ipW) + 2.0f;
                float wifiInfoWidth = Math.min(maxCacheW, 300.0f) + 64.0f + 20.0f;

                Context wifiCtx = getContext();
                PressableView wifiButton = new PressableView(wifiCtx);

                GradientSpec wifiGrad = AppUtils.pickGradient();
                // The border list follows AppUtils.useAltGradient, the same way as the CONTROL
                // style in buildActionRow.
                List wifiBorders = AppUtils.useAltGradient ? GlowStyles.innerGlow : GlowStyles.edgeGlow;
                ShadowDrawable wifiBg = new ShadowDrawable(wifiGrad, 16.0f, 0, wifiBorders, null, 44);
                wifiButton.setBackground(wifiBg);

                Context wIconCtx = getContext();
                PathHolder wIcon = Icons.wifi;
                int wIconClr = UiStyles.pickColor(4292272366L, 4281549141L);
                wifiButton.addPositioned(new IconSpinnerView(wIconCtx, wIcon, 2.0f, wIconClr, false), 20.0f, 16.0f, 32.0f, 32.0f);

                Context wNameCtx = getContext();
                String wNameVal = getWifiName();
                int wNameClr = UiStyles.pickColor(4293455608L, 4279180077L);
                wifiButton.addPositioned(new LabelView(wNameCtx, wNameVal, 20.0f, 600, wNameClr, 24.0f, 160), 64.0f, 8.0f, wifiInfoWidth - 84.0f, 24.0f);

                Context wIpCtx = getContext();
                String wIpVal = getWifiIp();
                int wIpClr = UiStyles.pickColor(4288918730L, 4283589242L);
                wifiButton.addPositioned(new LabelView(wIpCtx, wIpVal, 15.0f, 400, wIpClr, 20.0f, 32), 64.0f, 34.0f, wifiInfoWidth - 84.0f, 20.0f);

                wifiButton.setContentDescription("Cài đặt Wi-Fi");
                ClickListener wLst = new ClickListener(1, new AppAction(this, 4));
                wifiButton.setOnClickListener(wLst);

                // Sits 16 pixels left of the leftmost button placed so far.
                addPositioned(wifiButton, currentRight - 16.0f - wifiInfoWidth, 24.0f, wifiInfoWidth, 64.0f);

                // State handling & Offset
                LoadState currentState = AppManager.state;
                // Only UNREGISTERED and PENDING skip this block and reach the registration panel.
                // Every other state returns from inside it.
                if (currentState != LoadState.UNREGISTERED && currentState != LoadState.PENDING) {
                    // The cached-list warning appears only when the state is READY and the list
                    // came from the saved copy.
                    boolean hasCachedList = currentState == LoadState.READY && AppManager.ready;

                    if (hasCachedList) {
                        Context cacheCtx = getContext();
                        AbsLayout cacheBox = new AbsLayout(cacheCtx);

                        GradientSpec cacheG1 = AppUtils.gradientAmber;
                        GradientSpec cacheG2 = AppUtils.gradientOrangePair;
                        GradientSpec cacheG = AppUtils.useAltGradient ? cacheG2 : cacheG1;

                        int cacheC = UiStyles.pickColor(4288702767L, 4293964410L);

                        ShadowDrawable cacheBg = new ShadowDrawable(cacheG, 16.0f, cacheC, null, null, 56);
                        cacheBox.setBackground(cacheBg);

                        // Locale.US keeps the digits ASCII. Date interprets lastSavedAt as
                        // milliseconds since the epoch, shown in the device's default time zone.
                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm dd-MM", Locale.US);
                        long lastSavedAt = AppManager.lastSavedAt;
                        String dateStr = sdf.format(new Date(lastSavedAt));

                        StringBuilder msgBuilder = new StringBuilder();
                        msgBuilder.append("Không tải được danh sách mới. Đang hiện bản lưu lần trước (").append(dateStr).append(").");
                        String msgText = msgBuilder.toString();

                        Context iconCtx = getContext();
                        PathHolder warnIcon = Icons.warning;
                        int warnClr = UiStyles.pickColor(4294957486L, 4288295954L);
                        cacheBox.addPositioned(new IconSpinnerView(iconCtx, warnIcon, 2.0f, warnClr, false), 24.0f, 16.0f, 32.0f, 32.0f);

                        Context txtCtx = getContext();
                        String txtMsg = msgText;
                        int txtClr1 = UiStyles.pickColor(4294957486L, 4288295954L);
                        // boxW equals the grid width below. The text starts at 72, after the
                        // 32-pixel icon at 24 plus a gap, and is 96 narrower than the box.
                        float boxW = w - 96.0f;
                        cacheBox.addPositioned(new LabelView(txtCtx, txtMsg, 20.0f, 500, txtClr1, 0.0f, 224), 72.0f, 0.0f, boxW - 96.0f, 64.0f);

                        // The banner spans y 136 to 200.
                        addPositioned(cacheBox, 48.0f, 136.0f, boxW, 64.0f);
                    }

                    // Grid Configuration
                    float gridY = (hasCachedList ? 112.0f : 32.0f) + 112.0f;
                    float gridH = h - gridY - 40.0f;
                    List list = AppManager.catalog;

                    // The loading message is shown only while the catalog is empty. A reload over
                    // an existing list keeps showing the grid.
                    boolean isLoadingCat = AppManager.state == LoadState.LOADING && list.isEmpty();
                    if (isLoadingCat) {
                        String statTxt = "Đang tải danh sách…";
                        String statDesc = "Vui lòng đợi trong giây lát.";
                        // hasAct is false, so there is no retry button while loading.
                        showMessage(w, gridY, gridH, reloadIcn, statTxt, statDesc, false);
                        return;
                    }

                    LoadState curState = AppManager.state;
                    // NO_VIN and ERROR are checked before the empty test. Either one shows its
                    // message even when an older list is still present.
                    if (curState == LoadState.NO_VIN) {
                        String vinTxt = "Chưa đọc được số VIN của xe";
                        String vinDesc = "Bật xe (ON) rồi thử lại sau vài giây.";
                        showMessage(w, gridY, gridH, Icons.alert, vinTxt, vinDesc, true);
                        return;
                    }

                    if (curState == LoadState.ERROR) {
                        String errTxt = "Không tải được danh sách";
                        String errDesc = "Kiểm tra kết nối mạng của xe rồi thử lại.";
                        showMessage(w, gridY, gridH, Icons.warning, errTxt, errDesc, true);
                        return;
                    }

                    // Reached only in states other than LOADING, NO_VIN and ERROR, with nothing to
                    // show.
                    boolean isEmptyList = list.isEmpty();
                    if (isEmptyList) {
                        String emptyTxt = "Chưa có ứng dụng nào";
                        String emptyDesc = "Danh sách ứng dụng đang trống.";
                        showMessage(w, gridY, gridH, Icons.inbox, emptyTxt, emptyDesc, true);
                        return;
                    }

                    // Four columns, two visible rows, 24px gaps
                    int columns = 4;
                    float gridPadding = 24.0f;
                    float gridW = w - 96.0f;
                    // Three 24-pixel gaps separate four columns. Two cards plus one gap fill the
                    // visible height. For example, gridW 1824 gives cardWidth (1824 − 72) / 4 =
                    // 438, and gridH 536 gives cardHeight (536 − 24) / 2 = 256.
                    float cardWidth = (gridW - 72.0f) / (float) columns;
                    float cardHeight = (gridH - gridPadding) / 2.0f;

                    // Rounds the row count up. For example, 9 apps give ceil(2.25) = 3 rows and
                    // contentHeight 2 × 24 + 3 × 256 = 816. The empty case has already returned,
                    // so rows is at least 1.
                    int rows = (int) (float) Math.ceil((float) list.size() / (float) columns);
                    float contentHeight = (float) (rows - 1) * gridPadding + (float) rows * cardHeight;

                    Context popupCtx = getContext();
                    // The grid is created with its full content height, which can exceed gridH.
                    // The scroll view below shows the rest.
                    CardGrid appGrid = new CardGrid(popupCtx, (int) contentHeight);

                    int index = 0;
                    for (Object obj : list) {
                        if (index < 0) {
                            throw new ArithmeticException("Index overflow has happened.");
                        }

                        // Every catalog element must be a PackageOp, or this cast throws
                        // ClassCastException.
                        PackageOp pkg = (PackageOp) obj;
                        Context cardCtx = getContext();
                        AbsLayout cardContainer = new AbsLayout(cardCtx);

                        GradientSpec cardGrad = AppUtils.gradientGreen;
                        GradientSpec cardGrad2 = AppUtils.gradientPale;
                        PathInterpolator animInterp = UiStyles.decelerate;
                        GradientSpec cardInnerGrad = AppUtils.useAltGradient ? cardGrad2 : cardGrad;

                        int cardAlpha = AppUtils.useAltGradient ? -2235154 : 0;

                        List edgeGlow = GlowStyles.sheen;
                        List activeBorders = AppUtils.useAltGradient ? Collections.emptyList() : edgeGlow;

                        ShadowDrawable cardDrawable = new ShadowDrawable(cardInnerGrad, 24.0f, cardAlpha, activeBorders, null, 40);
                        cardContainer.setBackground(cardDrawable);

                        AppManager manager = AppManager.INSTANCE;
                        // The card's badge, version text and buttons all depend on this kind and
                        // on its ordinal in the switches below.
                        UpdateKind updKind = AppManager.compareVersion(pkg);
                        String pkzig = pkg.versionName;
                        String packagName = pkg.packageName;

                        // A VIP package with an available update is treated as CURRENT. It never
                        // gets the update badge or buttons, and its version line shows only the
                        // installed version.
                        updKind = (pkg.isVip() && updKind == UpdateKind.UPDATE) ? UpdateKind.CURRENT : updKind;

                        // Statuses are keyed by package name. null means no install activity is
                        // recorded for this package.
                        AppState statState = (AppState) AppManager.statuses.get(packagName);
                        boolean isErrStatus = false;
                        if (statState != null) {
                            isErrStatus = statState.status == InstallState.FAILED;
                        }

                        // Icon Card
                        Context iconCardCtx = getContext();
                        InitialAvatarView appIcon = new InitialAvatarView(iconCardCtx, pkg.iconUrl, pkg.name);
                        cardContainer.addPositioned(appIcon, 24.0f, 24.0f, 64.0f, 64.0f);

                        // Badge Card
                        boolean isVipTier = pkg.isVip();
                        String badgeLabel;
                        GradientSpec badgeGrad;
                        int badgeBorderClr;
                        int badgeTxtClr;

                        // The badge is chosen by the ordinal of updKind. Ordinal 0 splits further
                        // into a VIP and a non-VIP badge. Every ordinal other than 0 and 1 falls
                        // to the default.
                        switch (updKind.ordinal()) {
                            case 0:
                                if (isVipTier) {
                                    GradientSpec vG1 = AppUtils.gradientSkyPair;
                                    GradientSpec vG2 = AppUtils.gradientYellowPair;
                                    badgeGrad = AppUtils.useAltGradient ? vG2 : vG1;
                                    badgeBorderClr = UiStyles.pickColor(4288446238L, 4293571336L);
                                    badgeTxtClr = UiStyles.pickColor(4294829706L, 4286926094L);
                                    badgeLabel = "VIP";
                                } else {
                                    badgeGrad = AppUtils.pickGradient();
                                    int sT1 = UiStyles.argbWithAlpha(255, 255, 255, 0.06f);
                                    int sT2 = UiStyles.argbWithAlpha(15, 30, 50, 0.08f);
                                    badgeBorderClr = AppUtils.useAltGradient ? sT2 : sT1;
                                    badgeTxtClr = UiStyles.pickColor(4288918730L, 4283589242L);
                                    badgeLabel = "Chưa cài";
                                }
                                break;
                            case 1:
                                GradientSpec uG1 = AppUtils.gradientAmber;
                                GradientSpec uG2 = AppUtils.gradientOrangePair;
                                badgeGrad = AppUtils.useAltGradient ? uG2 : uG1;
                                badgeBorderClr = UiStyles.pickColor(4288702767L, 4293964410L);
                                badgeTxtClr = UiStyles.pickColor(4294957486L, 4288295954L);
                                badgeLabel = "Có bản mới";
                                break;
                            default:
                                GradientSpec oG1 = AppUtils.gradientTealPair;
                                GradientSpec oG2 = AppUtils.gradientGreyPair;
                                badgeGrad = AppUtils.useAltGradient ? oG2 : oG1;
                                badgeBorderClr = UiStyles.pickColor(4282614376L, 4287026083L);
                                badgeTxtClr = UiStyles.pickColor(4289721548L, 4279657780L);
                                badgeLabel = "Đã cài";
                                break;
                        }

                        float bPaddingX = 30.0f;
                        float bWidth = UiStyles.createTextPaint(18.0f, 600, 0, false).measureText(badgeLabel);
                        // The badge is the text width plus 30 pixels of padding and is
                        // right-aligned 24 pixels inside the card. For example, card 438 with text
                        // 70 gives width 100 and x = 438 − 24 − 100 = 314.
                        bWidth += bPaddingX;

                        Context bCtx = getContext();
                        LabelView bLabel = new LabelView(bCtx, badgeLabel, 18.0f, 600, badgeTxtClr, 34.0f, 128);
                        ShadowDrawable bBg = new ShadowDrawable(badgeGrad, 18.0f, badgeBorderClr, null, null, 56);
                        bLabel.setBackground(bBg);

                        cardContainer.addPositioned(bLabel, (cardWidth - 24.0f) - bWidth, 24.0f, bWidth, 36.0f);

                        // Name Card
                        Context nCtx = getContext();
                        String nTxt = pkg.name;
                        int nClr = UiStyles.pickColor(4293455608L, 4279180077L);
                        cardContainer.addPositioned(new LabelView(nCtx, nTxt, 26.0f, 600, nClr, 32.0f, 160), 24.0f, 98.0f, cardWidth - 48.0f, 32.0f);

                        // Version Card
                        String verTxt;
                        // Shows the installed version, an arrow, and the catalog version. The
                        // installed name comes from PackageManager. If the package is not found,
                        // insName stays null and StringBuilder appends the text "null".
                        if (updKind == UpdateKind.UPDATE) {
                            StringBuilder sb = new StringBuilder("v");
                            AppInstaller opsPkg = AppManager.ops;
                            String insName = null;
                            try {
                                insName = opsPkg.packageManager.getPackageInfo(packagName, 0).versionName;
                            } catch (PackageManager.NameNotFoundException nnf) {
                                // ignore
                            }
                            sb.append(insName).append(" → v");
                            sb.append(pkzig);
                            verTxt = sb.toString();
                        } else if (pkg.isVip() && updKind == UpdateKind.CURRENT) {
                            StringBuilder sb = new StringBuilder("v");
                            AppInstaller opsPkg = AppManager.ops;
                            String insName = null;
                            try {
                                insName = opsPkg.packageManager.getPackageInfo(packagName, 0).versionName;
                            } catch (PackageManager.NameNotFoundException nnf) {
                                // ignore
                            }
                            sb.append(insName);
                            verTxt = sb.toString();
                        } else {
                            // String.concat throws if versionName is null, so catalog entries must
                            // carry one.
                            verTxt = "v".concat(pkzig);
                        }

                        Context verCtx = getContext();
                        StringBuilder formatMb = new StringBuilder();
                        // Version and size are joined with a middle dot into a single line.
                        formatMb.append(verTxt).append(" · ").append(AppUtils.formatMegabytes(pkg.size));
                        String formatMbStr = formatMb.toString();

                        int verClr = UiStyles.pickColor(4288918730L, 4283589242L);
                        cardContainer.addPositioned(new LabelView(verCtx, formatMbStr, 20.0f, 400, verClr, 28.0f, 160), 24.0f, 130.0f, cardWidth - 48.0f, 28.0f);

                        // Top of the action row at the bottom of the card
                        float restY = cardHeight - 24.0f - 64.0f;

                        // Desc or Error Card
                        float xStart = 24.0f;
                        // boxH holds the inner card width (cardWidth less 24 on each side) and is
                        // used as a width everywhere below.
                        float boxH = cardWidth - 48.0f;
                        float startY = 164.0f;

                        if (isErrStatus) {
                            Context errIconCtx = getContext();
                            PathHolder errIcon = Icons.alert;
                            int errIconClr = UiStyles.pickColor(4294747557L, 4290321436L);
                            cardContainer.addPositioned(new IconSpinnerView(errIconCtx, errIcon, 2.0f, errIconClr, false), xStart, 165.0f, 24.0f, 24.0f);

                            float lblX = 58.0f;
                            float lblH = restY - startY;
                            // The number of 26-pixel lines that fit between y 164 and the action
                            // row, with a minimum of 1. For example, restY 168 gives lblH 4, floor
                            // 0, so the label gets 1 line.
                            int lines = (int) (float) Math.floor(lblH / 26.0f);
                            int cardLines = lines < 1 ? 1 : lines;

                            Context lblCtx = getContext();
                            // statState cannot be null here, because isErrStatus is true only
                            // after a non-null check.
                            InstallError statErr = statState.error;
                            // The stored error message is used when present, otherwise a fixed
                            // failure text.
                            String lblTxt = statErr != null ? statErr.message : "Cài đặt không thành công.";

                            int lblClr = UiStyles.pickColor(4294747557L, 4290321436L);
                            // The label starts at 58 (the 24 icon at x 24 plus a 10 gap) and its
                            // width leaves 24 on the right: 58 + cardWidth − 82 = cardWidth − 24.
                            cardContainer.addPositioned(new LabelView(lblCtx, lblTxt, 20.0f, lblClr, 26.0f, cardLines), lblX, startY, cardWidth - 82.0f, lblH);
                        } else {
                            Context matCtx = getContext();
                            String matTxt = pkg.description;
                            int matClr = UiStyles.pickColor(4288918730L, 4283589242L);
                            // The description is limited to two 26-pixel lines, which is why its
                            // height is 52.
                            cardContainer.addPositioned(new LabelView(matCtx, matTxt, 20.0f, matClr, 26.0f, 2), xStart, startY, boxH, 52.0f);
                        }

                        // Action Buttons / Progress Card
                        if (statState != null && !isErrStatus) {
                            Context progCtx = getContext();
                            DownloadProgressView progView = new DownloadProgressView(progCtx, pkg, statState);
                            rowsByPackage.put(packagName, progView);
                            cardContainer.addPositioned(progView, xStart, restY, boxH, 64.0f);
                        } else {
                            switch (updKind.ordinal()) {
                                case 0:
                                    // The VIP button is dimmed but still gets a listener (code 6),
                                    // so tapping it still runs an action.
                                    if (pkg.isVip()) {
                                        float gW = boxH;
                                        PathHolder gIcon = Icons.lock;
                                        String gLabel = "Chỉ dành cho VIP";
                                        View gBtn = createButton(this, ButtonStyle.CONTROL, gIcon, gLabel, gW, null, 48);
                                        gBtn.setAlpha(0.6f);
                                        ClickListener gListener = new ClickListener(1, new ActionRunnable(this, pkg, 6));
                                        gBtn.setOnClickListener(gListener);
                                        cardContainer.addPositioned(gBtn, xStart, restY, gW, 64.0f);
                                    } else {
                                        float i1W = boxH;
                                        PathHolder i1Icon = Icons.download;
                                        View i1Btn = createButton(this, ButtonStyle.PRIMARY, i1Icon, "Cài đặt", i1W, null, 48);
                                        ClickListener i1Listener = new ClickListener(1, new ActionRunnable(this, pkg, 7));
                                        i1Btn.setOnClickListener(i1Listener);
                                        cardContainer.addPositioned(i1Btn, xStart, restY, i1W, 64.0f);
                                    }
                                    break;
                                case 1:
                                    // The main button leaves room for two 64-pixel icon buttons
                                    // with 12-pixel gaps. The open button sits at 24 + i2W + 12,
                                    // the remove button 76 further. The last one ends at i2W + 176
                                    // = boxH + 24 = cardWidth − 24.
                                    float i2W = boxH - 152.0f;
                                    PathHolder i2Icon = Icons.download;
                                    View i2Btn = createButton(this, ButtonStyle.PRIMARY, i2Icon, "Cập nhật", i2W, null, 48);
                                    ClickListener i2Listener = new ClickListener(1, new ActionRunnable(this, pkg, 0));
                                    i2Btn.setOnClickListener(i2Listener);
                                    cardContainer.addPositioned(i2Btn, xStart, restY, i2W, 64.0f);

                                    PathHolder i3Icon = Icons.openWord;
                                    // Mask 16 leaves bit 0x20 clear, so the label passed as
                                    // description stays on this icon-only button.
                                    View i3Btn = createButton(this, ButtonStyle.CONTROL, i3Icon, null, 64.0f, "Mở", 16);
                                    ClickListener i3Listener = new ClickListener(1, new ActionRunnable(this, pkg, 1));
                                    i3Btn.setOnClickListener(i3Listener);
                                    cardContainer.addPositioned(i3Btn, i2W + 24.0f + 12.0f, restY, 64.0f, 64.0f);

                                    PathHolder i4Icon = Icons.trash;
                                    View i4Btn = createButton(this, ButtonStyle.DANGER, i4Icon, null, 64.0f, "Gỡ cài đặt", 16);
                                    ClickListener i4Listener = new ClickListener(1, new ActionRunnable(this, pkg, 2));
                                    i4Btn.setOnClickListener(i4Listener);
                                    cardContainer.addPositioned(i4Btn, i2W + 24.0f + 88.0f, restY, 64.0f, 64.0f);
                                    break;
                                default:
                                    // One 64-pixel icon button plus a 12-pixel gap fits beside it.
                                    // The remove button ends at i5W + 100 = boxH + 24 = cardWidth
                                    // − 24.
                                    float i5W = boxH - 76.0f;
                                    PathHolder i5Icon = Icons.open;
                                    View i5Btn = createButton(this, ButtonStyle.CONTROL, i5Icon, "Mở", i5W, null, 48);
                                    ClickListener i5Listener = new ClickListener(1, new ActionRunnable(this, pkg, 3));
                                    i5Btn.setOnClickListener(i5Listener);
                                    cardContainer.addPositioned(i5Btn, xStart, restY, i5W, 64.0f);

                                    PathHolder i6Icon = Icons.trash;
                                    View i6Btn = createButton(this, ButtonStyle.DANGER, i6Icon, null, 64.0f, "Gỡ cài đặt", 16);
                                    ClickListener i6Listener = new ClickListener(1, new ActionRunnable(this, pkg, 4));
                                    i6Btn.setOnClickListener(i6Listener);
                                    cardContainer.addPositioned(i6Btn, i5W + 24.0f + 12.0f, restY, 64.0f, 64.0f);
                                    break;
                            }
                        }

                        // Cards fill row by row. For example, index 5 gives column 1 and row 1,
                        // placed at x 438 + 24 = 462 and y 256 + 24 = 280.
                        int col = index % columns;
                        int rowIndx = index / columns;

                        appGrid.addPositioned(cardContainer, (cardWidth + gridPadding) * (float) col, (cardHeight + gridPadding) * (float) rowIndx, cardWidth, cardHeight);
                        index = index + 1;
                    }

                    View gridView = appGrid;
                    Context scrlCtx = getContext();
                    ScrollView scrView = new ScrollView(scrlCtx);
                    int maxW = Math.round(gridW);
                    int maxH = Math.round(gridH);

                    // Clips drawing to the visible grid area, rounded to whole pixels.
                    scrView.setClipBounds(new Rect(0, 0, maxW, maxH));
                    // 2 is View.OVER_SCROLL_NEVER, which turns off the overscroll glow and
                    // stretch.
                    scrView.setOverScrollMode(2);
                    scrView.setVerticalScrollBarEnabled(true);
                    int lpW = (int) gridW;
                    ViewGroup.LayoutParams lp = gridView.getLayoutParams();
                    // Uses the grid's own layout height if it has one, otherwise −2
                    // (WRAP_CONTENT). The grid's width is fixed to gridW.
                    int lpH = lp != null ? lp.height : -2;
                    FrameLayout.LayoutParams scrLp = new FrameLayout.LayoutParams(lpW, lpH);
                    scrView.addView(gridView, scrLp);

                    addPositioned(scrView, 48.0f, gridY, gridW, gridH);
                    // Stored so the next rebuild can read its scroll position.
                    scrollView = scrView;

                    ImageLoadTask tsk = new ImageLoadTask(scrView, this, 3);
                    // Posted rather than run inline, so the task runs on a later pass of the UI
                    // thread, after the scroll view has been added.
                    scrView.post(tsk);
                    return;
                }

                // Vehicle not registered or screen awaiting approval: show QR code and VIN
                boolean isPending = currentState == LoadState.PENDING;
                // Comparing from the literal side means a null blockReason falls through to the
                // default title. The description below uses the same checks, but "revoked" gets
                // the default description.
                String regTitle = !isPending ? "Xe chưa đăng ký sử dụng dịch vụ"
                        : "revoked".equals(AppManager.blockReason) ? "Màn hình này đã bị thu hồi"
                        : "clash".equals(AppManager.blockReason) ? "Thiết bị bị nghi trùng khóa"
                        : "Màn hình này chưa được duyệt";
                String regDesc = !isPending
                        ? "Quét mã QR bên cạnh để lấy số VIN của xe, rồi gửi cho người bán để đăng ký. Sau khi được đăng ký, bấm Thử lại."
                        : "clash".equals(AppManager.blockReason)
                        ? "Liên hệ người bán, gửi số VIN và mã thiết bị bên dưới. Sau khi được xử lý, bấm Thử lại."
                        : "Gửi số VIN và mã thiết bị bên dưới cho người bán để duyệt màn hình này. Sau khi được duyệt, bấm Thử lại.";
                // Centres the 360-pixel QR block in the area under the header. For example, h 720
                // gives (720 − 472) / 2 + 112 = 236.
                float regY = (h - 112.0f - 360.0f) / 2.0f + 112.0f;

                Context qrBoxCtx = getContext();
                View qrBox = new AbsLayout(qrBoxCtx);
                GradientSpec qrGrad = AppUtils.useAltGradient ? AppUtils.gradientPale : AppUtils.gradientLight;
                int qrBorder = AppUtils.useAltGradient ? -2235154 : 0;
                List qrGlow = AppUtils.useAltGradient ? Collections.emptyList() : GlowStyles.sheen;
                qrBox.setBackground(new ShadowDrawable(qrGrad, 24.0f, qrBorder, qrGlow, null, 40));
                // The backing box is 408 square, 24 larger on every side than the 360-pixel QR
                // code placed at 120, regY.
                addPositioned(qrBox, 96.0f, regY - 24.0f, 408.0f, 408.0f);

                Context qrCtx = getContext();
                String vin = AppManager.vin;
                // With no VIN, the QR code is built from an empty string.
                String qrText = vin == null ? "" : vin;
                addPositioned(new QrCodeView(qrCtx, qrText), 120.0f, regY, 360.0f, 360.0f);

                // The text column starts at x 560 and leaves 96 on the right. For example, w 1920
                // gives a width of 1264.
                float regTextW = w - 560.0f - 96.0f;
                Context regTitleCtx = getContext();
                int regTitleClr = UiStyles.pickColor(4293455608L, 4279180077L);
                addPositioned(new LabelView(regTitleCtx, regTitle, 36.0f, 600, regTitleClr, 44.0f, 160), 560.0f, regY + 8.0f, regTextW, 44.0f);

                Context regDescCtx = getContext();
                int regDescClr = UiStyles.pickColor(4288918730L, 4283589242L);
                addPositioned(new LabelView(regDescCtx, regDesc, 22.0f, regDescClr, 32.0f, 3), 560.0f, regY + 72.0f, regTextW, 96.0f);

                Context vinCtx = getContext();
                String vinValue = AppManager.vin;
                // An em dash stands in when no VIN is known.
                String vinTxt = "VIN: ".concat(vinValue == null ? "—" : vinValue);
                int vinClr = UiStyles.pickColor(4293455608L, 4279180077L);
                addPositioned(new LabelView(vinCtx, vinTxt, 26.0f, 600, vinClr, 34.0f, 160), 560.0f, regY + 190.0f, regTextW, 34.0f);

                // The device code line appears only when the screen is awaiting approval.
                if (isPending) {
                    Context codeCtx = getContext();
                    // First eight characters of the device code
                    String deviceCode = DeviceKey.Companion.getFingerprint();
                    // Math.min handles codes shorter than eight characters. DeviceKey.fingerprint
                    // must be non-null.
                    String codeTxt = "Mã thiết bị: ".concat(deviceCode.substring(0, Math.min(8, deviceCode.length())));
                    int codeClr = UiStyles.pickColor(4293455608L, 4279180077L);
                    addPositioned(new LabelView(codeCtx, codeTxt, 26.0f, 600, codeClr, 34.0f, 160), 560.0f, regY + 234.0f, regTextW, 34.0f);
                }

                float retryW = measureButtonWidth("Thử lại", true);
                View retryBtn = createButton(this, ButtonStyle.PRIMARY, Icons.refresh, "Thử lại", retryW, null, 48);
                retryBtn.setOnClickListener(new ClickListener(1, new AppAction(this, 1)));
                // Aligns the button's bottom with the QR code's bottom edge at regY + 360.
                float actionY = 360.0f + regY - 64.0f;
                addPositioned(retryBtn, 560.0f, actionY, retryW, 64.0f);

                // Offer the first available update next to the retry button
                PackageOp firstUpdate = null;
                // Takes the first catalog entry whose kind is UPDATE. Unlike the grid, no VIP
                // override applies here.
                for (Object obj : AppManager.catalog) {
                    PackageOp candidate = (PackageOp) obj;
                    if (AppManager.compareVersion(candidate) == UpdateKind.UPDATE) {
                        firstUpdate = candidate;
                        break;
                    }
                }
                if (firstUpdate != null) {
                    String firstTxt = "Cập nhật ".concat(firstUpdate.name);
                    float firstW = measureButtonWidth(firstTxt, true);
                    AppState firstState = (AppState) AppManager.statuses.get(firstUpdate.packageName);
                    // If that entry already has a non-failed status, a progress view at least 360
                    // wide takes the button's place and the rebuild ends.
                    if (firstState != null && firstState.status != InstallState.FAILED) {
                        Context progCtx = getContext();
                        DownloadProgressView progView = new DownloadProgressView(progCtx, firstUpdate, firstState);
                        rowsByPackage.put(firstUpdate.packageName, progView);
                        addPositioned(progView, 560.0f + retryW + 24.0f, actionY, firstW < 360.0f ? 360.0f : firstW, 64.0f);
                        return;
                    }
                    View firstBtn = createButton(this, ButtonStyle.CONTROL, Icons.download, firstTxt, firstW, null, 48);
                    firstBtn.setOnClickListener(new ClickListener(1, new ActionRunnable(this, firstUpdate, 5)));
                    addPositioned(firstBtn, 560.0f + retryW + 24.0f, actionY, firstW, 64.0f);
                }
            }
        }
    }

    /**
     * Returns the width buildActionRow needs: the text width plus 2, plus a 44-pixel icon slot if
     * there is an icon, plus 56 pixels of padding. For example, text 100 with an icon gives 202,
     * and buildActionRow then starts the content at (202 − 44 − 102) / 2 = 28.
     */
    public static float measureButtonWidth(String txt, boolean hasIcon) {
        float iconSize = hasIcon ? 44.0f : 0.0f;
        float padX = 56.0f;
        float availW = iconSize + padX;

        return UiStyles.createTextPaint(22.0f, 600, 0, false).measureText(txt) + availW + 2.0f;
    }

    /**
     * Draws a vertically centred stack inside the band y to y + h. The stack is a 96-pixel icon, a
     * 16 gap, the title, a 16 gap, the description, and optionally a 32 gap plus a 64-pixel retry
     * button.
     */
    public final void showMessage(float w, float y, float h, PathHolder icon, String title, String desc, boolean hasAct) {
        AssetManager ast = AssetRegistry.assetManager;
        int topRound = Math.round(31.0f);
        // The title height works out to 8 + 31 = 39 and the description height below to 5 + 21 =
        // 26.
        float titleH = Math.round(7.71875f) + topRound;
        int secRound = Math.round(21.3125f);
        float descH = Math.round(5.3066406f) + secRound;

        // For example, h 536 and y 144 with a retry button give a stack of 39 + 112 + 16 + 26 + 96
        // = 289, so posY = (536 − 289) / 2 + 144 = 267.5.
        float posY = (h - (titleH + 112.0f + 16.0f + descH + (hasAct ? 96.0f : 0.0f))) / 2.0f + y;

        Context iconCtx = getContext();
        IconSpinnerView iconView = new IconSpinnerView(iconCtx, icon, 2.0f, -11495169, false);
        float textW = w - 96.0f;
        // x = (w − 96) / 2 centres the 96-pixel icon horizontally.
        addPositioned(iconView, textW / 2.0f, posY, 96.0f, 96.0f);

        float titleY = posY + 112.0f;
        Context tCtx = getContext();
        int tClr = UiStyles.pickColor(4293455608L, 4279180077L);
        // Title and description span x 48 to w − 48.
        addPositioned(new LabelView(tCtx, title, 32.0f, 600, tClr, 0.0f, 192), 48.0f, titleY, textW, titleH);

        float descY = titleH + 16.0f + titleY;
        Context dCtx = getContext();
        int dClr = UiStyles.pickColor(4288918730L, 4283589242L);
        addPositioned(new LabelView(dCtx, desc, 22.0f, 400, dClr, 0.0f, 192), 48.0f, descY, textW, descH);
        float bottomY = descY + descH;

        if (hasAct) {
            String btnStr = "Thử lại";
            float btnW = measureButtonWidth(btnStr, true);
            PathHolder refIcon = Icons.refresh;
            View retBtn = createButton(this, ButtonStyle.PRIMARY, refIcon, btnStr, btnW, null, 48);
            // Action code 0 differs from the registration retry (1) and the header reload (2).
            ClickListener retLst = new ClickListener(1, new AppAction(this, 0));
            retBtn.setOnClickListener(retLst);

            // Centres the retry button under the text.
            float bbX = (w - btnW) / 2.0f;
            addPositioned(retBtn, bbX, bottomY + 32.0f, btnW, 64.0f);
        }
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Rebuilding is posted rather than done inline, so it runs after the current layout pass
        // instead of adding views in the middle of it.
        DispatchTask dTask = new DispatchTask(1, this);
        post(dTask);
    }

    /**
     * The first argument serves as the view's Context. The second is the activity kept in
     * mainActivity.
     */
    public AppUpdateView(MainActivity ctx, MainActivity mainA) {
        super(ctx);
        mainActivity = mainA;
        rowsByPackage = new HashMap();
    }

    /**
     * The style's ordinal picks the background (ordinals 0, 1, and all others) and the matching
     * tint for the icon and text. With no text, only a centred icon is drawn. With text, the icon
     * and text are centred together. isLd reaches the spinner flag only in the icon-only case.
     */
    public final PressableView buildActionRow(ButtonStyle sty, PathHolder ic, String txt, float wd, boolean isLd, String desc) {
        Context ctxix = getContext();
        PressableView iksa = new PressableView(ctxix);
        float noIconGap = 0.0f;

        ShadowDrawable varByTheElusivePanda;
        int shadowVar;
        switch (sty.ordinal()) {
            case 0:
                shadowVar = UiStyles.argbWithAlpha(255, 255, 255, 0.25f);
                ShadowSpec shL = new ShadowSpec(1.0f, 0.0f, shadowVar);
                List lsL = Collections.singletonList(shL);
                GradientSpec git = AppUtils.gradientGreenTriple;
                varByTheElusivePanda = new ShadowDrawable(git, 16.0f, 0, lsL, null, 44);
                break;
            case 1:
                GradientSpec git2 = AppUtils.pickGradient();
                List eg = GlowStyles.edgeGlow;
                List ig = GlowStyles.innerGlow;
                List bch = AppUtils.useAltGradient ? ig : eg;
                varByTheElusivePanda = new ShadowDrawable(git2, 16.0f, 0, bch, null, 44);
                break;
            default:
                int decl1 = UiStyles.pickColor(4283047204L, 4294894306L);
                int decSh2 = UiStyles.pickColor(4286523955L, 4294747557L);
                varByTheElusivePanda = new ShadowDrawable(decl1, 16.0f, decSh2, null, null, 56);
                break;
        }
        // Every style gets a 16-pixel corner radius. Only the third branch uses a solid colour
        // with a border colour instead of a gradient with a glow list.
        iksa.setBackground(varByTheElusivePanda);

        int piHol;
        switch (sty.ordinal()) {
            case 0:
                piHol = -656897;
                break;
            case 1:
                piHol = UiStyles.pickColor(4292272366L, 4281549141L);
                break;
            default:
                piHol = UiStyles.pickColor(4294747557L, 4290321436L);
                break;
        }

        if (txt == null) {
            if (ic != null) {
                Context picCtx = getContext();
                // The 32-pixel icon is centred. For example, wd 64 gives x 16 and y 16.
                iksa.addPositioned(new IconSpinnerView(picCtx, ic, 2.0f, piHol, isLd), (wd - 32.0f) / 2.0f, 16.0f, 32.0f, 32.0f);
            }
        } else {
            float txtWidth = UiStyles.createTextPaint(22.0f, 600, 0, false).measureText(txt) + 2.0f;
            // The icon slot (44) and the text are centred as one group. This matches the padding
            // measureButtonWidth assumed.
            float starX = (wd - (ic != null ? 44.0f : noIconGap) - txtWidth) / 2.0f;

            if (ic != null) {
                Context epFst = getContext();
                iksa.addPositioned(new IconSpinnerView(epFst, ic, 2.0f, piHol, false), starX, 16.0f, 32.0f, 32.0f);
                // The text starts right after the icon slot.
                starX += 44.0f;
            }

            Context getTxXt = getContext();
            LabelView ttpt = new LabelView(getTxXt, txt, 22.0f, 600, piHol, 0.0f, 224);
            iksa.addPositioned(ttpt, starX, 0.0f, txtWidth, 64.0f);
        }

        // A null description leaves the content description unset.
        if (desc != null) {
            iksa.setContentDescription(desc);
        }

        return iksa;
    }

    // Bit 0x20 of the mask drops the content description.
    public static PressableView createButton(AppUpdateView view, ButtonStyle style, PathHolder icon, String text, float width, String description, int mask) {
        // Only bit 0x20 of the mask is tested. 48 clears the description and 16 keeps it. isLd is
        // always false, so no button built here shows a spinning icon.
        return view.buildActionRow(style, icon, text, width, false, (mask & 0x20) != 0 ? null : description);
    }
}
