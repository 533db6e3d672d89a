/*
 * Binds a list of PhotoItem entries into cards for a RecyclerView laid out either as a horizontal
 * strip or as a two-column vertical grid. Positions listed in adPositions become ad cards and all
 * others become photo cards. Each position is its own view type, so onCreateViewHolder can pick
 * the layout from viewType alone, and a recycled holder only comes back for the same position.
 * onBindViewHolder sizes the image and text strip from itemWidth and itemHeight, paints a radial
 * gradient behind the text from the item's two color strings, and sets margins by position.
 * Tapping a photo card shows the shared loading view, asks the hosting MainActivity to open the
 * effects screen for the item's name, and logs an event.
 */
package com.garrivia.mayphotoeditor.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.nineoldandroids.animation.Animator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.garrivia.mayphotoeditor.AppConfig;
import com.garrivia.mayphotoeditor.R;
import com.garrivia.mayphotoeditor.activity.MainActivity;

import java.util.ArrayList;

public class SlidingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Card data source. Ad slots are entries in this list too: getItemCount counts only this list,
     * and the ad branch reads its gradient colors from items.get(position).
     */
    private ArrayList<PhotoItem> items;
    /**
     * Adapter positions that render as ad cards. When null, every position is a photo card. The
     * index of a position in this list is also its index into nativeAds.
     */
    private ArrayList<Integer> adPositions;
    /**
     * Full card height in pixels. The text strip under the image gets itemHeight - itemWidth of
     * it.
     */
    private int itemHeight;
    private int itemWidth;
    /**
     * Horizontal mode only: the top, right and bottom margin of every card.
     */
    private int spacing;
    /**
     * Leading margin of the first horizontal card, and the unit for vertical grid margins, where
     * each side gets margin or margin * 2.
     */
    private int margin;
    private Typeface titleFont;
    private Typeface bodyFont;
    /**
     * Compared against 140 to allow remote image loading and against 100 to decide whether a tap
     * plays the pulse first.
     */
    private int memoryClass;
    private Boolean useImageLoader;
    /**
     * Used with packageName and getIdentifier to find bundled drawables by item name.
     */
    private Resources resources;
    private String packageName;
    /**
     * Also cast to MainActivity on tap. Any other Context type makes that cast throw, which is
     * caught and printed, so the effects screen does not open.
     */
    private Context context;
    /**
     * Indexed in step with adPositions. A non-null entry for an ad position makes the bind return
     * without touching that card.
     */
    private ArrayList<NativeAd> nativeAds;
    /**
     * Made visible on every photo card tap before the effects screen opens. Nothing in this
     * adapter hides it again.
     */
    private View loadingView;
    private boolean isHorizontal;

    /**
     * Keeps references to the passed lists, so later changes the caller makes to items,
     * adPositions or nativeAds show up on the next bind.
     */
    public SlidingAdapter(
            ArrayList<PhotoItem> items,
            int itemHeight,
            int itemWidth,
            int margin,
            int spacing,
            ArrayList<Integer> adPositions,
            Typeface titleFont,
            Typeface bodyFont,
            Boolean useImageLoader,
            int memoryClass,
            Resources resources,
            String packageName,
            Context context,
            ArrayList<NativeAd> nativeAds,
            View loadingView,
            boolean isHorizontal
    ) {
        this.items = items;
        this.itemHeight = itemHeight;
        this.itemWidth = itemWidth;
        this.spacing = spacing;
        this.margin = margin;
        this.adPositions = adPositions;
        this.titleFont = titleFont;
        this.bodyFont = bodyFont;
        this.memoryClass = memoryClass;
        this.useImageLoader = useImageLoader;
        this.resources = resources;
        this.packageName = packageName;
        this.context = context;
        this.nativeAds = nativeAds;
        this.loadingView = loadingView;
        this.isHorizontal = isHorizontal;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Returning the position makes every position its own view type. onCreateViewHolder relies on
     * this to treat viewType as the position when checking adPositions.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Inflates an ad layout when viewType, which equals the position, is in adPositions, and a
     * photo card layout otherwise. Each kind has a horizontal and a vertical variant.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;

        if (adPositions != null && adPositions.contains(viewType)) {
            View v;

            if (isHorizontal) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.sliding_childs_native_ad, parent, false); // Inflating the layout
            } else {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.sliding_childs_native_ad_vertical, parent, false); // Inflating the layout
            }

            vh = new AdViewHolder(v);
        } else {
            View v;

            if (isHorizontal) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.sliding_childs, parent, false);
            } else {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.sliding_childs_vertical, parent, false);
            }

            vh = new ItemViewHolder(v);
        }

        return vh;
    }

    /**
     * Ad positions go through the ad branch and always return from it. All other positions fall
     * through to the photo card branch. Most steps sit in their own try/catch, so a failure such
     * as a bad color string only skips that step.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder  holder, final int position) {
        if (adPositions != null) {
            if (adPositions.contains(position)) {
                AdViewHolder adHolder;

                // adHolder is assigned inside this try and the catch returns, which keeps it
                // definitely assigned for the code after the block. A holder that is not an
                // AdViewHolder ends the bind here.
                try {
                    adHolder = (AdViewHolder) holder;

                    // Finds this slot by its index in adPositions. For example, adPositions [3, 8]
                    // and position 8 give index 1, so nativeAds.get(1) is checked. A non-null ad
                    // there ends the bind, leaving the card as inflated.
                    if ((nativeAds != null) && (adPositions != null) && (nativeAds.size() > adPositions.indexOf(position)) && (nativeAds.get(adPositions.indexOf(position)) != null)) {
                        return;
                    }

                    // A horizontal ad slot with no loaded ad is hidden and gets no sizing. Only
                    // the vertical list goes on to style a placeholder card.
                    if (isHorizontal) {
                        adHolder.nativeAdUnit.setVisibility(View.GONE);

                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    return;
                }

                try {
                    if (!isHorizontal) {
                        // The vertical placeholder shows the string resource as its author line
                        // and an empty main line.
                        adHolder.authorText.setText(context.getString(R.string.luneTag));
                        adHolder.mainText.setText("");
                    }

                    try {
                        adHolder.authorText.setTypeface(titleFont);
                        adHolder.mainText.setTypeface(bodyFont);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try
                    {
                        if (isHorizontal) {
                                LinearLayout.LayoutParams params;

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                                   params = new LinearLayout.LayoutParams(itemWidth, itemWidth - 50);
                                } else{
                                    params = new LinearLayout.LayoutParams(itemWidth, itemWidth);
                                }

                                adHolder.adMediaView.setLayoutParams(params);
                                LinearLayout.LayoutParams textParams = (LinearLayout.LayoutParams) adHolder.textLayout.getLayoutParams();

                                textParams.width = itemWidth;
                                textParams.height = itemHeight - itemWidth;

                                adHolder.textLayout.setLayoutParams(textParams);
                            } else {
                                LinearLayout.LayoutParams params;

                                // Both API branches give a square itemWidth x itemWidth image. The
                                // placeholder uses the plain ImageView and hides the ad media
                                // view.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    params = new LinearLayout.LayoutParams(itemWidth, itemWidth);
                                } else {
                                    params= new LinearLayout.LayoutParams(itemWidth, itemWidth);
                                }

                                adHolder.image.setLayoutParams(params);
                                adHolder.image.setVisibility(View.VISIBLE);
                                adHolder.adMediaView.setVisibility(View.GONE);
                                LinearLayout.LayoutParams textParams = (LinearLayout.LayoutParams) adHolder.textLayout.getLayoutParams();
                                textParams.width = itemWidth;
                                textParams.height = itemHeight - itemWidth;

                                adHolder.textLayout.setLayoutParams(textParams);
                            }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    //Gradient
                    try {
                        // Same gradient as photo cards, read from this position's item. A getLabel
                        // or getIcon value that Color.parseColor cannot read throws before
                        // setBackgroundDrawable, so the strip keeps its previous background.
                        ShapeDrawable textBackground = new ShapeDrawable(new RectShape());
                        Paint paint = textBackground.getPaint();
                        RadialGradient gradient = new RadialGradient(itemWidth / 2, -80, ((itemHeight - itemWidth)+16) * 1.2f, Color.parseColor(items.get(position).getLabel()),
                                Color.parseColor(items.get(position).getIcon()), Shader.TileMode.CLAMP);
                        paint.setShader(gradient);
                        adHolder.textLayout.setBackgroundDrawable(textBackground);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        if (isHorizontal) {
                            // Set the card size
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemWidth, itemHeight);

                            if (position == 0) {
                                params.setMargins(margin, spacing, spacing, spacing);
                            } else {
                                params.setMargins(0, spacing, spacing, spacing);
                            }

                            adHolder.cardView.setLayoutParams(params);
                        } else {
                            // Set the card size
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemWidth, itemHeight);

                            // Same two-column margin rules as photo cards, so ad placeholders line
                            // up with the photo cards around them.
                            if (position == 0) {
                                params.setMargins(margin * 2, margin * 2, margin, 0);
                            } else if (position == 1) {
                                params.setMargins(margin, margin * 2, margin * 2, 0);
                            } else if (position == items.size() - 2 && position % 2 == 0) {
                                params.setMargins(margin * 2, margin * 2, margin, margin * 2);
                            } else if (position == items.size() - 1 && position % 2 == 0) {
                                params.setMargins(margin * 2, margin * 2, margin, margin * 2);
                            } else if (position == items.size() - 1) {
                                params.setMargins(margin, margin * 2, margin * 2, margin * 2);
                            } else if (position % 2 == 0) {
                                params.setMargins(margin * 2, margin * 2, margin, 0);
                            } else {
                                params.setMargins(margin, margin * 2, margin * 2, 0);
                            }

                            adHolder.cardView.setLayoutParams(params);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The placeholder only becomes visible after all styling steps have run. An
                    // exception escaping them lands in the outer catch, which hides the unit
                    // instead.
                    adHolder.nativeAdUnit.setVisibility(View.VISIBLE);
                } catch (Exception e) {

                    try {
                        adHolder.nativeAdUnit.setVisibility(View.GONE);

                        e.printStackTrace();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }

                // Ad positions never reach the photo card code below.
                return;
            }
        }

        try {
            // A holder of another class throws here, and the outer catch skips the whole bind.
            ItemViewHolder itemHolder = (ItemViewHolder) holder;

            try {
                // Main line shows getTitle and author line shows getUrl. titleFont goes on the
                // author line and bodyFont on the main line, the same as on ad cards.
                itemHolder.mainText.setText(items.get(position).getTitle());
                itemHolder.authorText.setText(items.get(position).getUrl());
                itemHolder.authorText.setTypeface(titleFont);
                itemHolder.mainText.setTypeface(bodyFont);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // useImageLoader is a Boolean, so a null value throws on unboxing. The catch below
                // then leaves the image unset. The remote image (getSubtitle) is used only when
                // memoryClass is above 140. Otherwise a bundled drawable is used.
                if (useImageLoader && memoryClass > 140) {
                    ImageLoader.getInstance().displayImage(items.get(position).getSubtitle(), itemHolder.image);
                } else {
                    // Prefers a drawable named name + "_thumb" and falls back to the plain name.
                    // getIdentifier returns 0 when no drawable has the requested name. For a name
                    // x, it tries x_thumb, then x.
                    int drawableResourceId = resources.getIdentifier(items.get(position).getName() + "_thumb", "drawable", packageName);

                    if (drawableResourceId == 0) {
                        drawableResourceId = resources.getIdentifier(items.get(position).getName(), "drawable", packageName);
                    }

                    itemHolder.image.setImageResource(drawableResourceId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (isHorizontal) {
                    LinearLayout.LayoutParams params;

                    // On API 21 and up the image is 50 px shorter than it is wide. For example,
                    // itemWidth 300 gives 300 x 250, while below API 21 it is 300 x 300.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        params = new LinearLayout.LayoutParams(itemWidth, itemWidth - 50);
                    } else {
                        params = new LinearLayout.LayoutParams(itemWidth, itemWidth);
                    }

                    itemHolder.image.setLayoutParams(params);
                    // Edits the text strip's existing params instead of replacing them, so other
                    // settings from the layout are kept. Width matches the card, and height is
                    // what is left under the image, e.g. itemHeight 400 and itemWidth 300 give
                    // 100.
                    LinearLayout.LayoutParams textParams = (LinearLayout.LayoutParams) itemHolder.textLayout.getLayoutParams();
                    textParams.width = itemWidth;
                    textParams.height = itemHeight - itemWidth;
                    itemHolder.textLayout.setLayoutParams(textParams);
                } else {
                    LinearLayout.LayoutParams params;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                        // Both API branches give a square itemWidth x itemWidth image in the
                        // vertical grid.
                        params = new LinearLayout.LayoutParams(itemWidth, itemWidth);
                    } else{
                        params = new LinearLayout.LayoutParams(itemWidth, itemWidth);
                    }

                    itemHolder.image.setLayoutParams(params);
                    LinearLayout.LayoutParams textParams = (LinearLayout.LayoutParams) itemHolder.textLayout.getLayoutParams();
                    textParams.width = itemWidth;
                    textParams.height = itemHeight - itemWidth;

                    itemHolder.textLayout.setLayoutParams(textParams);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            //Gradient
            try {
                // The gradient is centered at itemWidth / 2 (integer division, so 301 gives 150)
                // and 80 px above the strip's top. It fades from the getLabel color to the getIcon
                // color and is clamped past the radius. Radius is ((itemHeight - itemWidth) + 16)
                // * 1.2, e.g. 400 and 300 give 139.2 px.
                ShapeDrawable textBackground = new ShapeDrawable(new RectShape());
                Paint paint = textBackground.getPaint();
                RadialGradient gradient = new RadialGradient(itemWidth / 2, -80, ((itemHeight - itemWidth)+16) * 1.2f, Color.parseColor(items.get(position).getLabel()),
                        Color.parseColor(items.get(position).getIcon()), Shader.TileMode.CLAMP);
                paint.setShader(gradient);
                itemHolder.textLayout.setBackgroundDrawable(textBackground);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // The first card gets margin on its leading side and the others get 0, while every
                // card gets spacing on top, right and bottom. For example, margin 16 and spacing 8
                // give (16, 8, 8, 8) for the first card and (0, 8, 8, 8) after it.
                if (isHorizontal) {
                    // Set the card size
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemWidth, itemHeight);

                    if (position == 0) {
                        params.setMargins(margin, spacing, spacing, spacing);
                    } else {
                        params.setMargins(0, spacing, spacing, spacing);
                    }

                    itemHolder.cardView.setLayoutParams(params);
                } else {
                    // Set the card size
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemWidth, itemHeight);

                    // Even positions form the left column (left margin * 2, right margin) and odd
                    // positions the right column (left margin, right margin * 2). This makes the
                    // middle gap, margin + margin, equal to the outer edges. Top is always margin
                    // * 2, so margin 10 gives position 0 (20, 20, 10, 0).
                    if (position == 0) {
                        params.setMargins(margin * 2, margin * 2, margin, 0);
                    } else if (position == 1) {
                        params.setMargins(margin, margin * 2, margin * 2, 0);
                    } else if (position == items.size() - 2 && position % 2 == 0) {
                        params.setMargins(margin * 2, margin * 2, margin, margin * 2);
                    } else if (position == items.size() - 1 && position % 2 == 0) {
                        params.setMargins(margin * 2, margin * 2, margin, margin * 2);
                    } else if (position == items.size() - 1) {
                        params.setMargins(margin, margin * 2, margin * 2, margin * 2);
                    } else if (position % 2 == 0) {
                        params.setMargins(margin * 2, margin * 2, margin, 0);
                    } else {
                        params.setMargins(margin, margin * 2, margin * 2, 0);
                    }

                    itemHolder.cardView.setLayoutParams(params);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Handle click on item
            itemHolder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Above memoryClass 100, the effects fragment opens only after a 300ms
                        // pulse ends. Otherwise it opens straight away. The loading view is shown
                        // first in both cases.
                        if (memoryClass > 100) {
                            YoYo.with(Techniques.Pulse)
                                    .duration(300).withListener(
                                            new Animator.AnimatorListener() {
                                                @Override
                                                public void onAnimationStart(Animator animator) {
                                                }

                                                @Override
                                                public void onAnimationEnd(Animator animator) {
                                                    try {
                                                        // Runs only once the pulse has finished, so the
                                                        // loading view appears after the animation rather
                                                        // than during it.
                                                        loadingView.setVisibility(View.VISIBLE);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                    try {
                                                        ((MainActivity) context).showEffectsFragment(items.get(position).getName());
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }

                                                @Override
                                                public void onAnimationCancel(Animator animator) {
                                                }

                                                @Override
                                                public void onAnimationRepeat(Animator animator) {
                                                }
                                            })
                                    .playOn(v);
                        } else {
                            try {
                                // Without the pulse, the loading view and the effects screen
                                // follow the tap at once, in that order.
                                loadingView.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                ((MainActivity) context).showEffectsFragment(items.get(position).getName());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        // Runs right after the if/else, so in the pulse path the event is logged
                        // before the pulse ends and the effects screen opens. A tracking failure
                        // is caught on its own and does not affect navigation.
                        AppConfig.trackEvent("Sliding page", "effect selected", items.get(position).getName(), false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holder for photo cards. Each view is looked up once by id at creation, so binds reuse the
     * references. An id missing from the inflated layout leaves a null field, and using it throws
     * inside the bind's per-step try/catch.
     */
    private static class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView mainText;
        TextView authorText;
        LinearLayout textLayout;
        CardView cardView;

        ItemViewHolder(View view) {
            super(view);

            image = (ImageView) view.findViewById(R.id.main_image);
            mainText = (TextView) view.findViewById(R.id.mainText);
            authorText = (TextView) view.findViewById(R.id.authorText);
            textLayout = (LinearLayout) view.findViewById(R.id.relTexting);
            cardView = (CardView) view.findViewById(R.id.card_view);
        }
    }

    /**
     * Holder for ad cards. It looks up the same ids as the photo holder plus the ad media view and
     * the nativeAdUnit container, which the bind shows or hides.
     */
    private static class AdViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView mainText;
        TextView authorText;
        MediaView adMediaView;
        LinearLayout textLayout;
        LinearLayout nativeAdUnit;
        CardView cardView;

        AdViewHolder(View view) {
            super(view);

            image = (ImageView) view.findViewById(R.id.main_image);
            mainText = (TextView) view.findViewById(R.id.mainText);
            authorText = (TextView) view.findViewById(R.id.authorText);
            adMediaView = (MediaView) view.findViewById(R.id.native_ad_mediasliding);
            textLayout = (LinearLayout) view.findViewById(R.id.relTexting);
            nativeAdUnit = (LinearLayout) view.findViewById(R.id.nativeAdUnit);
            cardView = (CardView) view.findViewById(R.id.card_view);
        }
    }
}
