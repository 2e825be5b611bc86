/*
 * Shows one product's details in a modal dialog and passes the product to a caller-supplied
 * callback when the buy action is pressed. open() builds the dialog and fills the name, price,
 * unit, detail, discount and stock views. It then calls loadPhotos(), which shows the product's
 * main image in the slider at once and posts a request for the product's photo album; a usable
 * reply rebuilds the slider through setSlider(). The slider, imageView and progressView fields are
 * assigned while the dialog is built, and setSlider() reads them later, including from the network
 * callback. The mOtlUxid field, set by open(), becomes part of the photo request key.
 */
package com.peldetor.olshop.controller;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;
import com.peldetor.olshop.R;
import com.peldetor.olshop.model.Album;
import com.peldetor.olshop.model.Photo;
import com.peldetor.olshop.model.Product;
import com.norritec.mymaterial.app.Dialog;
import com.norritec.mymaterial.app.Loading;
import com.norritec.mymaterial.app.SimpleDialog;
import com.norritec.mymaterial.widget.ProgressView;
import com.norritec.myutils.AppPreferences;
import com.norritec.myutils.StringFunc;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.pixplicity.fontview.FontAppCompatTextView;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import widget.ChildAnimationExample;
import widget.SliderLayout;

/**
 * One instance keeps its state in fields across calls, and each open() overwrites slider,
 * imageView, progressView and mOtlUxid. A photo reply that arrives after a later open() therefore
 * updates whichever dialog's views the fields currently hold.
 */
public class ProductViewForm {

    Context mContext;
    AppPreferences appPreferences;
    Loading loading;
    SliderLayout slider;
    String mOtlUxid = "";

    public ProductViewForm(Context context) {
        mContext = context;
        appPreferences = new AppPreferences(mContext);
        loading = new Loading(mContext);
    }

    /**
     * Calls .equals on product.getDiscountType() when the discount value is positive, and on
     * product.getType() when stock is zero or below. product.getDetail() goes into a
     * String.replace call. A null in any of these, where it is reached, throws.
     */
    public void open(final String otl_uxid, final Product product, final OnView onView) {

        mOtlUxid = otl_uxid;
        // The dialog library calls onBuildDone once the content view set below exists, so every
        // findViewById lookup happens here rather than in open() itself.
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                Typeface typefaceOS = Typeface.createFromAsset(mContext.getAssets(), "OpenSans-Regular.ttf");
                Typeface typefaceBebas = Typeface.createFromAsset(mContext.getAssets(), "BEBAS.ttf");
                Typeface typefaceMaven = Typeface.createFromAsset(mContext.getAssets(), "MavenPro-Regular.ttf");

                // These three are stored in fields, not locals, because setSlider() runs again
                // from the asynchronous photo reply after this method has returned.
                progressView = dialog.findViewById(R.id.progressView);
                imageView   = dialog.findViewById(R.id.imageView);
                slider = dialog.findViewById(R.id.slider);

                LinearLayout layout = dialog.findViewById(R.id.frame);

                FontAppCompatTextView txtProductName = dialog.findViewById(R.id.txtProductName);
                txtProductName.setText(product.getName());

                FontAppCompatTextView txtProductPrice = dialog.findViewById(R.id.txtProductPrice);
                txtProductPrice.setTypeface(typefaceBebas);
                // The regular price is shown as plain text; it gets struck through only when the
                // discount branch below runs.
                txtProductPrice.setText(StringFunc.toRupiah(product.getSalePrice()));

                FontAppCompatTextView txtProductUnit = dialog.findViewById(R.id.txtProductUnit);
                txtProductUnit.setText("/" + product.getUnit());

                FontAppCompatTextView txtProductDetail = dialog.findViewById(R.id.txtProductDetail);
                txtProductDetail.setTypeface(typefaceMaven);
                setFontAppCompatTextViewHTML(txtProductDetail, product.getDetail());

                FontAppCompatTextView txtProductPriceAfterDiscount = dialog.findViewById(R.id.txtProductPriceAfterDiscount);
                txtProductPriceAfterDiscount.setTypeface(typefaceBebas);

                FontAppCompatTextView txtProductUnitAfterDiscount = dialog.findViewById(R.id.txtProductUnitAfterDiscount);
                txtProductUnitAfterDiscount.setTypeface(typefaceOS);
                txtProductUnitAfterDiscount.setText("/" + product.getUnit());

                LinearLayout layDiscountPrice = dialog.findViewById(R.id.layDiscountPrice);
                FontAppCompatTextView txtDiscountLabel = dialog.findViewById(R.id.txtDiscountLabel);
                LinearLayout layDiscount = dialog.findViewById(R.id.layDiscount);
                FontAppCompatTextView txtDiscount = dialog.findViewById(R.id.txtDiscount);
                FontAppCompatTextView txtPercent = dialog.findViewById(R.id.txtPercent);
                // A discount value of zero or less hides both discount rows. Otherwise the type
                // string "PERCENTAGE" treats the value as a percent, and any other type treats it
                // as a fixed amount.
                if(product.getDiscountValue() > 0) {
                    if(product.getDiscountType().equals("PERCENTAGE")) {
                        txtDiscount.setText(StringFunc.toRupiah(product.getDiscountValue()));
                        txtPercent.setText("%");

                        // The percentage becomes an amount through StringFunc.diBagi with 100 and
                        // then diKali with the sale price. That amount and the sale price go to
                        // diKurangi to produce the after-discount text.
                        double nominal = StringFunc.diBagi(product.getDiscountValue(), 100);

                        double nominalDiskon = StringFunc.diKali(nominal, product.getSalePrice());
                        txtProductPriceAfterDiscount.setText(StringFunc.toRupiah(StringFunc.diKurangi(product.getSalePrice(), nominalDiskon)));

                        txtProductPrice.setText(StringFunc.toRupiah(product.getSalePrice()));
                        // OR-ing the strike-through flag into the existing paint flags keeps
                        // whatever flags the view already had.
                        txtProductPrice.setPaintFlags(txtProductPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                    }
                    else {
                        // The fixed-amount case prefixes "Rp " to the discount and blanks the
                        // percent label with a space. The raw discount value is used directly as
                        // the amount.
                        txtDiscount.setText("Rp " + StringFunc.toRupiah(product.getDiscountValue()));
                        txtPercent.setText(" ");

                        double nominalDiskon = product.getDiscountValue();
                        txtProductPriceAfterDiscount.setText(StringFunc.toRupiah(StringFunc.diKurangi(product.getSalePrice(), nominalDiskon)));

                        txtProductPrice.setText(StringFunc.toRupiah(product.getSalePrice()));
                        txtProductPrice.setPaintFlags(txtProductPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    }

                    layDiscount.setVisibility(View.VISIBLE);
                    layDiscountPrice.setVisibility(View.VISIBLE);
                }
                else {
                    layDiscount.setVisibility(View.GONE);
                    layDiscountPrice.setVisibility(View.GONE);
                }

                LinearLayout layStock = dialog.findViewById(R.id.layStock);
                FontAppCompatTextView txtStockLabel = dialog.findViewById(R.id.txtStockLabel);
                FontAppCompatTextView txtStock = dialog.findViewById(R.id.txtStock);
                // A positive stock always shows the stock row. At zero or below, the row stays
                // visible only for type "GOODS", so a goods item with stock 0 displays the
                // formatted 0, and any other type hides the row.
                if(product.getStockAmount() > 0) {
                    txtStock.setText(StringFunc.toRupiah(product.getStockAmount()));
                    layStock.setVisibility(View.VISIBLE);
                }
                else {
                    if(product.getType().equals("GOODS")) {
                        txtStock.setText(StringFunc.toRupiah(product.getStockAmount()));
                        layStock.setVisibility(View.VISIBLE);
                    }
                    else {
                        layStock.setVisibility(View.GONE);
                    }
                }

                FontAppCompatTextView txtUnit = dialog.findViewById(R.id.txtUnit);
                txtUnit.setText(product.getUnit());

                // Must run after the image views above have been assigned to their fields.
                loadPhotos(product);

                // Tapping the detail text offers a copy menu. The copy takes the raw detail
                // string, not the rendered HTML, and uses the product name as the clip label.
                txtProductDetail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PopupMenu popupMenu = new PopupMenu(mContext, v);
                        popupMenu.getMenuInflater().inflate(R.menu.menu_copy, popupMenu.getMenu());

                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                int id = menuItem.getItemId();

                                if(id == R.id.copy) {
                                    String strContent = product.getDetail();
                                    ClipboardManager clipboardManager = (ClipboardManager)mContext.getSystemService(Context.CLIPBOARD_SERVICE);

                                    ClipData clipData = ClipData.newPlainText(product.getName(), strContent);
                                    clipboardManager.setPrimaryClip(clipData);

                                    Toast.makeText(mContext, "Dicopy ke Clipboard!", Toast.LENGTH_SHORT).show();
                                }

                                // Returns true for every menu item, so the click counts as handled
                                // even when it is not the copy item.
                                return true;
                            }
                        });

                        popupMenu.show();
                    }
                });

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog is dismissed before onBuy runs, so the callback can open its
                        // own UI without this dialog staying on top.
                        dialog.dismiss();
                        onView.onBuy(product);
                    }
                });

                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        };
        // The layout set here supplies every view id looked up in onBuildDone.
        builder.neutralAction("TUTUP")
                .positiveAction("BELI")
                .contentView(R.layout.frm_product_view_form);
        builder.build(mContext).show();
    }

    /**
     * The caller's hook for the buy button; it receives the same Product that was passed to
     * open().
     */
    public interface OnView {
        public void onBuy(Product product);
    }

    ProgressView progressView;
    ImageView imageView;

    /**
     * Hides the slider while rebuilding it, removes earlier slides, then adds one slide per photo
     * with its URL built as host plus image. The photo count picks the outcome: more than one
     * starts auto-cycling, exactly one shows a still slide, and zero shows the placeholder
     * imageView instead. If the layout had no slider, the placeholder is shown. The progress view
     * is hidden on every path.
     */
    private void setSlider(Album album) {
        if(slider != null) {
            slider.setVisibility(View.GONE);
            slider.removeAllSliders();
            for(int i=0;i<album.getPhotoCount();i++) {
                final Photo photo = album.getPhoto(i);

                TextSliderView textSliderView = new TextSliderView(mContext);
                textSliderView
                        .image(photo.getHost() + photo.getImage())
                        .setScaleType(BaseSliderView.ScaleType.CenterInside)
                        .setOnSliderClickListener(new BaseSliderView.OnSliderClickListener() {
                            @Override
                            public void onSliderClick(BaseSliderView slider) {
                                // Opens the tapped photo's full URL in a separate image dialog.
                                new ImageShowForm(mContext).open(photo.getHost() + photo.getImage());
                            }
                        });
                slider.addSlider(textSliderView);
            }
            slider.setPresetTransformer(SliderLayout.Transformer.Default);
            slider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
            slider.setCustomAnimation(new ChildAnimationExample());
            // Sets the slider's duration to 4000 milliseconds; cycling only starts when there is
            // more than one photo.
            slider.setDuration(4000);
            if(album.getPhotoCount() > 1) {
                slider.startAutoCycle();
            }
            else {
                slider.stopAutoCycle();
            }

            if(album.getPhotoCount() > 0) {
                slider.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
                progressView.setVisibility(View.GONE);
            }
            else {
                slider.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.GONE);
            }
        }
        else {
            imageView.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.GONE);
        }
    }

    /**
     * Starts with a one-photo album built from the product's own image filename and an empty host.
     * This lets the dialog show an image at once, before the server answers.
     */
    private void loadPhotos(Product product) {
        Album album = new Album();
        Photo photo = new Photo();
        photo.setHost("");
        photo.setImage(product.getImageUrlFilename());
        album.add(photo);

        setSlider(album);

        // fetch the product's photo album from the server
        AsyncHttpClient client = new AsyncHttpClient();

        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();
        // The server key joins the id given to open() and the product's uxid with an underscore.
        params.put("photo_parent_uxid", mOtlUxid + "_" + product.getUxid());
        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "shop.example/olsapk/product/product_photo_list/", params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                // called before request is started
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    // new String(byte[]) decodes the body with the platform default charset.
                    String result   = new String(response);
                    JSONObject resultObject    = new JSONObject(result);

                    try {
                        // The "photos" field is read as a string and parsed again as an array,
                        // with each element string handed to the Photo constructor. An empty array
                        // produces an empty album, so setSlider() replaces the initial image with
                        // the placeholder. A missing key or bad element ends in the inner catch
                        // and leaves the initial image showing.
                        String albumPhoto = resultObject.getString("photos");
                        JSONArray jsonArray = new JSONArray(albumPhoto);
                        Album album = new Album();

                        if(jsonArray.length() > 0) {
                            for(int i=0;i<jsonArray.length();i++) {
                                String photoJson = jsonArray.getString(i);
                                Photo photo = new Photo(photoJson);
                                photo.setHost("");
                                album.add(photo);
                            }
                        }

                        setSlider(album);
                    }
                    catch (JSONException e) {}
                } catch (JSONException e) {
                    // Reached when the body is not a JSON object; only the stack trace is printed
                    // and the slider keeps the initial image.
                    e.printStackTrace();
                }
            }

            // A failed request changes nothing, so the single initial image stays in the slider.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
            }

            @Override
            public void onRetry(int retryNum) {
                // called when request is retried
            }
        });
    }

    /**
     * Newlines are turned into <br /> first because HTML rendering folds plain line breaks into
     * spaces. API 24 and above use the legacy mode flag; older versions use the one-argument call.
     */
    private void setFontAppCompatTextViewHTML(FontAppCompatTextView text, String html)
    {
        CharSequence sequence;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            sequence = Html.fromHtml(html.replace("\n", "<br />"),Html.FROM_HTML_MODE_LEGACY);
        } else {
            sequence = Html.fromHtml(html.replace("\n", "<br />"));
        }

        text.setText(sequence);
        // LinkMovementMethod lets the link spans in the rendered text respond to taps.
        text.setMovementMethod(LinkMovementMethod.getInstance());

        text.setLinksClickable(true);
        // The auto-link mask covers web URLs, email addresses, phone numbers and map addresses.
        text.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);
    }

}
