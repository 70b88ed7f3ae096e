/*
 * Turns a Step's tree of Layout nodes into Android views and gathers the media URLs, video nodes
 * and font specs that the tree needs. createFlowView themes the context and hands the root layout
 * to createStepView, which switches on layoutType and recurses into child layouts for containers,
 * video overlays and carousels. Each leaf case builds its view, attaches LinearLayout params
 * carrying the layout weight, and then applies size, margins, padding and styles through the
 * shared helpers, which read the params already set on the view. The collect methods walk the same
 * tree depth-first without building views, and findVideoView searches a built view hierarchy for
 * the first VideoContainer.
 */
package so.plotline.insights.FlowViews;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textview.MaterialTextView;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.FlowRenderer;
import so.plotline.insights.FlowViews.Carousel.CarouselView;
import so.plotline.insights.Helpers.FontLoader;
import so.plotline.insights.Helpers.UiHelper;
import so.plotline.insights.Models.Layout;
import so.plotline.insights.Models.Step;
import so.plotline.insights.Models.StepStyleSnapshot;
import so.plotline.insights.Models.Styles;
import so.plotline.insights.R;

/**
 * Creates the native views from the flow data, building nested layouts recursively.
 */
public class FlowViewFactory {
    /**
     * Entry point for one step: every view below is built with the themed context, so all of them
     * inherit the plotline_modal style rather than the caller's theme.
     */
    public static View createFlowView(Context ctx, Step step, FlowRenderer.ActionListener actionListener) {
        ContextThemeWrapper wrappedCtx = new ContextThemeWrapper(ctx, R.style.plotline_modal);
        Layout layout = step.layout; // root layout
        return createStepView(wrappedCtx, layout, step, actionListener);
    }

    /**
     * Recursively creates the view for a layout and its nested layouts.
     * Returns null if the layout or any of its nested layouts can't be shown.
     */
    public static View createStepView(Context ctx, Layout layout, Step step, FlowRenderer.ActionListener actionListener) {
        Styles styles = layout.styles;
        switch (layout.layoutType) {
            case "TEXT":
                MaterialTextView textVw = new MaterialTextView(ctx);
                LinearLayout.LayoutParams textLlParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, layout.layoutWeight);
                textVw.setLayoutParams(textLlParams);
                // applySize runs after setLayoutParams because it mutates the params object
                // returned by getLayoutParams.
                applySize(textVw, layout.width, layout.height);
                // Style application sets the text itself as well, through setDecoratedText, so
                // layout.value is read here.
                applyTextStyles(ctx, layout, styles, textVw);
                applyFrameSpacing(textVw, textLlParams, layout);
                return textVw;
            case "SHAPEABLEIMAGE":
                ShapeableImageView shapeableImgVw = new ShapeableImageView(ctx);
                LinearLayout.LayoutParams shapeableImgLlParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, layout.layoutWeight);
                // The gravity goes on the params, so it positions the image within its parent
                // LinearLayout rather than its content.
                shapeableImgLlParams.gravity = parseGravity(layout.alignX);
                shapeableImgVw.setLayoutParams(shapeableImgLlParams);
                applyFrameSpacing(shapeableImgVw, shapeableImgLlParams, layout);
                applySize(shapeableImgVw, layout.width, layout.height);
                if (styles.borderRadius != null) {
                    // Only the corner size of the existing shape model is replaced, so rounding
                    // comes from this shape and not from the background.
                    shapeableImgVw.setShapeAppearanceModel(shapeableImgVw.getShapeAppearanceModel().withCornerSize(ViewUtils.dpToPx(styles.borderRadius)));
                }
                if (UiHelper.isValidColor(styles.bgColor)) {
                    shapeableImgVw.setBackgroundColor(Color.parseColor(styles.bgColor));
                }
                shapeableImgVw.setScaleType(ImageView.ScaleType.FIT_XY);
                // With a dimension left at 0, adjustViewBounds lets the view size that side from
                // the drawable's aspect ratio, while FIT_XY stretches the image to the final
                // bounds.
                if (layout.width == 0 || layout.height == 0) { // not specified
                    shapeableImgVw.setAdjustViewBounds(true);
                }
                ViewUtils.loadImage(layout.value, ctx, shapeableImgVw);
                return shapeableImgVw;
            // Same as SHAPEABLEIMAGE but without corner rounding, since a plain ImageView has no
            // shape model.
            case "IMAGE":
                ImageView imgVw = new ImageView(ctx);
                LinearLayout.LayoutParams imgLlParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, layout.layoutWeight);
                imgLlParams.gravity = (parseGravity(layout.alignX));
                imgVw.setLayoutParams(imgLlParams);
                applyFrameSpacing(imgVw, imgLlParams, layout);
                applySize(imgVw, layout.width, layout.height);
                imgVw.setScaleType(ImageView.ScaleType.FIT_XY);
                if (layout.width == 0 || layout.height == 0) { // not specified
                    imgVw.setAdjustViewBounds(true);
                }

                if (UiHelper.isValidColor(styles.bgColor)) {
                    imgVw.setBackgroundColor(Color.parseColor(styles.bgColor));
                }
                ViewUtils.loadImage(layout.value, ctx, imgVw);
                return imgVw;
            case "CONTAINER":
                // A container is two views: an outer card that draws radius, stroke and padding,
                // and an inner LinearLayout that lays out the children and paints the background
                // colour.
                MaterialCardView containerView = new MaterialCardView(ctx);
                LinearLayout innerLayout = new LinearLayout(ctx);
                LinearLayout.LayoutParams innerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, layout.layoutWeight);

                // The card uses FrameLayout params and starts at WRAP_CONTENT; only -1 sizes are
                // copied onto it below, while positive sizes go to the inner layout.
                FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                innerLayout.setLayoutParams(innerLayoutParams);
                innerLayout.setOrientation(parseOrientation(layout.layoutDirection));
                innerLayout.setGravity(parseGravity(layout.alignX)); // use alignX for container
                View childView; // will be recursively created
                // Children are built and added in list order; the first child that fails discards
                // the whole container by returning null.
                for (Layout l : layout.layouts) {
                    childView = createStepView(ctx, l, step, actionListener);
                    if (childView == null) {
                        return null;
                    }
                    innerLayout.addView(childView);
                }

                // For example, width 200 sets the inner layout to ViewUtils.dpToPx(200) while the
                // card stays WRAP_CONTENT around it; width -1 makes both match their parent.
                applySize(innerLayout, layout.width, layout.height);
                if (layout.width == -1) {
                    cardParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                }
                if (layout.height == -1) {
                    cardParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                }
                if (UiHelper.isValidColor(styles.bgColor)) {
                    innerLayout.setBackgroundColor(Color.parseColor(styles.bgColor));
                }
                containerView.setLayoutParams(cardParams);
                containerView.setCardBackgroundColor(ctx.getResources().getColor(android.R.color.transparent));
                applyFrameSpacing(containerView, cardParams, layout);
                // Padding arrays are ordered top, right, bottom, left, so index 3 goes first as
                // the left edge. For example {8, 16, 8, 16} gives left 16, top 8, right 16, bottom
                // 8.
                containerView.setContentPadding((int) ViewUtils.dpToPx(layout.padding[3]), (int) ViewUtils.dpToPx(layout.padding[0]),
                        (int) ViewUtils.dpToPx(layout.padding[1]), (int) ViewUtils.dpToPx(layout.padding[2]));

                containerView.addView(innerLayout);

                if (styles.borderRadius != null) {
                    containerView.setRadius(ViewUtils.dpToPx(styles.borderRadius));
                }

                if (styles.borderSize != null) {
                    containerView.setStrokeWidth((int) ViewUtils.dpToPx(styles.borderSize));
                }

                if (UiHelper.isValidColor(styles.borderColor)) {
                    containerView.setStrokeColor(Color.parseColor(styles.borderColor));
                }

                // Elevation is cleared on API 21 and above so the card casts no shadow behind the
                // flow.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    containerView.setCardElevation(0);
                }

                // Reference equality means only the step's root container gets a close button;
                // nested containers never do, even when showCloseButton is set.
                if (step != null && step.showCloseButton && step.layout == layout) {
                    ImageView closeImg = new ImageView(ctx);
                    closeImg.setImageResource(R.drawable.plotline_ic_close);
                    if (UiHelper.isValidColor(step.closeButtonColor)) {
                        closeImg.setImageDrawable(UiHelper.getTintedDrawable(ctx, R.drawable.plotline_ic_close,
                                Color.parseColor(step.closeButtonColor)));
                    }
                    closeImg.setAdjustViewBounds(true);
                    closeImg.setScaleType(ImageView.ScaleType.FIT_XY);

                    MaterialCardView closeContainer = new MaterialCardView(ctx);
                    closeContainer.setBackgroundColor(ctx.getResources().getColor(android.R.color.transparent));
                    closeContainer.setRadius(360); // for circular shape
                    // The circle's side is the icon size plus padding on both sides. For size 24
                    // and padding 4 that is 32 dp, and the 4 dp content padding leaves 24 dp for
                    // the icon.
                    FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams((int) ViewUtils.dpToPx(step.closeButtonSize + step.closeButtonPadding * 2),
                            (int) ViewUtils.dpToPx(step.closeButtonSize + step.closeButtonPadding * 2));
                    closeContainer.setContentPadding((int) ViewUtils.dpToPx(step.closeButtonPadding), (int) ViewUtils.dpToPx(step.closeButtonPadding),
                            (int) ViewUtils.dpToPx(step.closeButtonPadding), (int) ViewUtils.dpToPx(step.closeButtonPadding));
                    // END gravity inside the card's FrameLayout places the button in the top end
                    // corner above the inner layout, which was added first.
                    containerParams.gravity = Gravity.END;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        closeContainer.setElevation(0);
                    }

                    closeContainer.setLayoutParams(containerParams);
                    closeContainer.addView(closeImg);
                    closeContainer.setOnClickListener((View view) -> {
                        if (actionListener != null) {
                            // Unlike a button tap, this call passes true as the last flag and no
                            // action details.
                            actionListener.onStepAction(step.stepId, null, null, null, null, true, true);
                        }
                    });
                    containerView.addView(closeContainer);
                }

                return containerView;
            case "BUTTON":
                MaterialTextView btVw = new MaterialTextView(ctx);
                LinearLayout.LayoutParams btLlParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, layout.layoutWeight);
                btVw.setLayoutParams(btLlParams);
                applySize(btVw, layout.width, layout.height);
                applyTextStyles(ctx, layout, styles, btVw);
                applyFrameSpacing(btVw, btLlParams, layout);
                // Gravity is set after applyFrameSpacing, on the same params object already
                // attached to the view, so it still takes effect.
                btLlParams.gravity = parseGravity(layout.alignX);
                // Buttons are always clickable: without an onAction the listener still reports the
                // tap, with null action fields.
                if (layout.onAction != null) {
                    btVw.setOnClickListener((View view) -> {
                        if (actionListener != null) {
                            actionListener.onStepAction(step.stepId, layout.onAction.action, layout.onAction.effect,
                                    layout.onAction.target, layout.onAction.platform, true, false);
                        }
                    });
                } else {
                    btVw.setOnClickListener((View view) -> {
                        if (actionListener != null) {
                            actionListener.onStepAction(step.stepId, null, null, null, null, true, false);
                        }
                    });
                }
                return btVw;
            case "VIDEO":
                // the video player is only shown on API level 24 and above
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                    return null;
                }
                // The null checks follow the params creation; any return null here discards the
                // params unused.
                LinearLayout.LayoutParams videoParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, layout.layoutWeight);
                videoParams.gravity = parseGravity(layout.alignX); // use alignX
                View overlay = null; // will be recursively created
                if(layout.videoSettings == null) {
                    return null;
                }
                // Only the first child layout is used as the overlay; any further children are
                // ignored.
                if (!layout.layouts.isEmpty()) {
                    overlay = createStepView(ctx, layout.layouts.get(0), step, actionListener);
                    if (overlay == null) {
                        return null;
                    }
                    // The cast expects the first child to be a CONTAINER, the only case here that
                    // gives its view FrameLayout params.
                    FrameLayout.LayoutParams overlayParams = (FrameLayout.LayoutParams) overlay.getLayoutParams();
                    overlayParams.gravity = parseGravity(layout.layouts.get(0).alignX);
                }

                // The container receives the raw layout and step, so video settings and the
                // overlay are handled inside VideoContainer.
                VideoContainer videoContainer = new VideoContainer(ctx, layout, overlay, step);
                videoContainer.setLayoutParams(videoParams);
                applyFrameSpacing(videoContainer, videoParams, layout);
                applySize(videoContainer, layout.width, layout.height);
                return videoContainer;
            case "CAROUSEL":
                ArrayList<View> carouselViews = new ArrayList<>();
                int size = layout.layouts.size();
                // All pages are built before the carousel exists; one failing page cancels the
                // carousel.
                for (int i = 0; i < size; i++) {
                    View childCarouselView = createStepView(ctx, layout.layouts.get(i), step, actionListener);
                    if (childCarouselView == null) {
                        return null;
                    }
                    carouselViews.add(childCarouselView);
                }

                CarouselView carouselView = new CarouselView(ctx, layout, carouselViews);
                LinearLayout.LayoutParams carouselParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, layout.layoutWeight);

                carouselView.setLayoutParams(carouselParams);
                applyFrameSpacing(carouselView, carouselParams, layout);
                applySize(carouselView, layout.width, layout.height);
                return carouselView;
        }

        // Reached for any layoutType not matched above, which the callers treat the same as a
        // failed view.
        return null;
    }

    /**
     * Anything other than HORIZONTAL, including unknown values, gives a vertical layout. A null
     * argument throws, as a switch on a String does.
     */
    public static int parseOrientation(String orientation) {
        switch (orientation) {
            case "HORIZONTAL":
                return LinearLayout.HORIZONTAL;
            default:
                return LinearLayout.VERTICAL;
        }
    }

    /**
     * Maps the alignment keyword to a Gravity constant and falls back to NO_GRAVITY for unknown
     * values. The argument must not be null.
     */
    public static int parseGravity(String align) {
        switch (align) {
            case "START":
                return Gravity.START;
            case "END":
                return Gravity.END;
            case "CENTER":
                return Gravity.CENTER;
            case "BOTTOM":
                return Gravity.BOTTOM;
            case "TOP":
                return Gravity.TOP;
            default:
                return Gravity.NO_GRAVITY;
        }
    }

    /**
     * Sets the text as HTML, wrapped in a tag for each text decoration.
     */
    public static void setDecoratedText(List<String> decorations, MaterialTextView textVw, String value) {
        // The tags are collected as text and the joined string is parsed once with Html.fromHtml,
        // so markup inside value is parsed as well.
        CharSequence prefix = "";
        CharSequence suffix = "";
        for (int i = 0; i < decorations.size() ; i++) {
            if (decorations.contains("BOLD")) {
                prefix += "<b>";
                suffix += "</b>";
            }
            if (decorations.contains("ITALIC")) {
                prefix += "<i>";
                suffix += "</i>";
            }
            if (decorations.contains("UNDERLINE")) {
                prefix += "<u>";
                suffix += "</u>";
            }
            if (decorations.contains("STRIKETHROUGH")) {
                prefix += "<s>";
                suffix += "</s>";
            }
        }

        // The decorations list must not be null, because its size is read above.
        textVw.setText(Html.fromHtml(prefix + value + suffix));
    }

    /**
     * Builds the same tag wrapping as setDecoratedText but returns the parsed text instead of
     * setting it on a view.
     */
    public static CharSequence buildDecoratedText(List<String> decorations, String value) {
        CharSequence prefix = "";
        CharSequence suffix = "";
        for (int i = 0; i < decorations.size() ; i++) {
            if (decorations.contains("BOLD")) {
                prefix += "<b>";
                suffix += "</b>";
            }
            if (decorations.contains("ITALIC")) {
                prefix += "<i>";
                suffix += "</i>";
            }
            if (decorations.contains("UNDERLINE")) {
                prefix += "<u>";
                suffix += "</u>";
            }
            if (decorations.contains("STRIKETHROUGH")) {
                prefix += "<s>";
                suffix += "</s>";
            }
        }
        return  Html.fromHtml(prefix + value + suffix);
    }

    public static void applyTextStyles(Context context, Layout layout, Styles styles, MaterialTextView textVw) {
        // The drawn border background is used only when colour, border size, radius and border
        // colour are all present; if any is missing, the view keeps its default background.
        if (UiHelper.isValidColor((styles.bgColor)) && styles.borderSize != null
                && styles.borderRadius != null && UiHelper.isValidColor(styles.borderColor)) {
            textVw.setBackground(UiHelper.getBorderedDrawable(context, R.drawable.plotline_corner_radius,
                    styles.borderRadius, Color.parseColor(styles.bgColor), styles.borderSize,
                    Color.parseColor(styles.borderColor)));
        }
        if (styles.fontSize != null) {
            // The size is read as scaled pixels, so it follows the user's font scale setting.
            textVw.setTextSize(TypedValue.COMPLEX_UNIT_SP, styles.fontSize);
        }
        if (UiHelper.isValidColor(styles.fontColor)) {
            textVw.setTextColor(Color.parseColor(styles.fontColor));
        }
        // Letter spacing needs API 21, so on older devices it is silently skipped.
        if (styles.fontSpacing != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            textVw.setLetterSpacing(styles.fontSpacing);
        }
        // All-caps is turned off explicitly so button text keeps the casing given in value.
        textVw.setAllCaps(false);
        // Gravity here aligns the text within the view's own bounds, unlike the params gravity
        // used for images.
        textVw.setGravity(parseGravity(layout.alignX)); // use alignX
        setDecoratedText(styles.textDecoration, textVw, layout.value);
        // Fonts load asynchronously: the view first shows the default typeface and switches when
        // the callback delivers a non-null one, which may be after the view is on screen.
        StepStyleSnapshot stepStyleSnapshot = new StepStyleSnapshot(styles);
        if (stepStyleSnapshot.isValid()) {
            FontLoader.loadFont(context, stepStyleSnapshot, (Typeface typeface) -> {
                if (typeface != null) {
                    textVw.setTypeface(typeface);
                }
            });
        }
    }

    /**
     * A positive size goes through ViewUtils.dpToPx, -1 becomes MATCH_PARENT, and 0 or any other
     * value leaves the params as created, normally WRAP_CONTENT. The view must already have layout
     * params, which every caller in this class sets first.
     */
    public static void applySize(View vw, int w, int h) {
        if (w > 0) {
            vw.getLayoutParams().width = (int) ViewUtils.dpToPx(w);
        }
        if (h > 0) {
            vw.getLayoutParams().height = (int) ViewUtils.dpToPx(h);
        }
        if (w == -1) {
            vw.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        if (h == -1) {
            vw.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
    }

    public static void applyFrameSpacing(View vw, LinearLayout.LayoutParams llParams, Layout layout) {
        // Margin arrays use the same top, right, bottom, left order as padding, so index 3 is
        // passed as the left margin.
        llParams.setMargins((int) ViewUtils.dpToPx(layout.margin[3]), (int) ViewUtils.dpToPx(layout.margin[0]),
                (int) ViewUtils.dpToPx(layout.margin[1]), (int) ViewUtils.dpToPx(layout.margin[2]));
        vw.setPadding((int) ViewUtils.dpToPx(layout.padding[3]), (int) ViewUtils.dpToPx(layout.padding[0]),
                (int) ViewUtils.dpToPx(layout.padding[1]), (int) ViewUtils.dpToPx(layout.padding[2]));
    }

    /**
     * Overload for views inside a FrameLayout parent, such as the container card. It applies the
     * same order and conversion to FrameLayout params.
     */
    public static void applyFrameSpacing(View vw, FrameLayout.LayoutParams frameParams, Layout layout) {
        frameParams.setMargins((int) ViewUtils.dpToPx(layout.margin[3]), (int) ViewUtils.dpToPx(layout.margin[0]),
                (int) ViewUtils.dpToPx(layout.margin[1]), (int) ViewUtils.dpToPx(layout.margin[2]));
        vw.setPadding((int) ViewUtils.dpToPx(layout.padding[3]), (int) ViewUtils.dpToPx(layout.padding[0]),
                (int) ViewUtils.dpToPx(layout.padding[1]), (int) ViewUtils.dpToPx(layout.padding[2]));
    }

    /**
     * Collects the URLs of image values and video control icons in depth-first order, parent
     * before children. The caller receives duplicates if the same URL appears twice.
     */
    public static List<String> collectMediaUrls(Layout layout) {
        List<String> urls = new ArrayList<>();

        if (layout.layoutType.equals("IMAGE")
                || layout.layoutType.equals("SHAPEABLEIMAGE")) {
            urls.add(layout.value);
        } else if (layout.layoutType.equals("VIDEO")) {
            if (layout.videoSettings != null) {
                // Blank icon URLs are skipped so only real resources are collected.
                if (layout.videoSettings.pauseButtonUrl != null && !layout.videoSettings.pauseButtonUrl.isEmpty()) {
                    urls.add(layout.videoSettings.pauseButtonUrl);
                }
                if (layout.videoSettings.playButtonUrl != null && !layout.videoSettings.playButtonUrl.isEmpty()) {
                    urls.add(layout.videoSettings.playButtonUrl);
                }
                if (layout.videoSettings.muteUrl != null && !layout.videoSettings.muteUrl.isEmpty()) {
                    urls.add(layout.videoSettings.muteUrl);
                }
                if (layout.videoSettings.unmuteUrl != null && !layout.videoSettings.unmuteUrl.isEmpty()) {
                    urls.add(layout.videoSettings.unmuteUrl);
                }
                if(!layout.videoSettings.expandUrl.isEmpty()){
                    urls.add(layout.videoSettings.expandUrl);
                }
                if(!layout.videoSettings.minimizeUrl.isEmpty()){
                    urls.add(layout.videoSettings.minimizeUrl);
                }
            }
        }

        // Children are visited for every layout type, so images nested in containers or carousels
        // are included.
        for (Layout l : layout.layouts) {
            urls.addAll(collectMediaUrls(l));
        }

        return urls;
    }

    /**
     * A video layout is collected only when it has both settings and a value, and its children are
     * still searched for further videos.
     */
    public static List<Layout> collectVideoLayouts(Layout layout) {
        List<Layout> videoLayouts = new ArrayList<>();
        if (layout.layoutType.equals("VIDEO") && layout.videoSettings != null && layout.value != null) {
            videoLayouts.add(layout);
        }
        for (Layout l : layout.layouts) {
            videoLayouts.addAll(collectVideoLayouts(l));
        }
        return videoLayouts;
    }

    public static List<StepStyleSnapshot> collectFontSpecs(Layout layout) {
        List<StepStyleSnapshot> specs = new ArrayList<>();
        // A layout without styles returns at once, so its children are never searched for fonts.
        if (layout.styles == null) {
            return specs;
        }

        // Only snapshots that pass isValid are kept. These match the snapshots that
        // applyTextStyles would try to load.
        StepStyleSnapshot stepStyleSnapshot = new StepStyleSnapshot(layout.styles);
        if (stepStyleSnapshot.isValid()) {
            specs.add(stepStyleSnapshot);
        }

        for (Layout l : layout.layouts) {
            specs.addAll(collectFontSpecs(l));
        }

        return specs;
    }

    // Recursively search for the VideoContainer in the view hierarchy
    public static VideoContainer findVideoView(View view) {
        if (view == null) return null;

        if (view instanceof VideoContainer) {
            return (VideoContainer) view;
        }

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                VideoContainer found = findVideoView(group.getChildAt(i));
                if (found != null) return found;
            }
        }

        return null;
    }
}
