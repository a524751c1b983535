/*
 * Builds the view for one category of a form: a collapsible header, a body holding one FieldView
 * per field made by FieldBuilder.createField, and optional scan, delete and next-tab buttons. The
 * editable and hideHeader flags given at construction decide which header parts show, whether the
 * collapse or the delete button is wired, and whether the scan button can start the PDF417 scan
 * activity. The same class also acts as a container of child categories: removeCategory animates a
 * child out, drops it from fieldViews and from the category's sub-category list, and reports
 * through ChildCategoryRemovedFromViewListener when the animation ends. Subclasses change the
 * layout through getTemplateId and the body contents through loadFieldsForView, both of which the
 * main constructor calls.
 */
package com.belnonex.ru.gdc.notaryact.fields;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.constraint.ConstraintLayout;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.belnonex.ru.gdc.notaryact.Constance;
import com.belnonex.ru.gdc.notaryact.R;
import com.belnonex.ru.gdc.notaryact.model.Category;
import com.belnonex.ru.gdc.notaryact.model.Field;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.wellenix.android.pdf417scanner.PDF417ScanActivity;

public class CategoryView extends FieldView {
    protected TextSwitcher captionTextSwitcher;
    protected TextView captionSubTextView;
    protected TextView captionTextView;
    /**
     * Child views in display order, kept in step with categoryBody by addField and removeCategory;
     * in a container category each entry is a CategoryView.
     */
    protected List<FieldView> fieldViews = new ArrayList<>();
    protected ViewGroup categoryBody;
    protected Category category;
    /**
     * Set to 1 by the main constructor and returned by getEntriesCount; no shown code changes it
     * afterwards.
     */
    protected int bodyCount = 0;
    protected ImageButton btnCollapseCategory;
    /**
     * Shared with subclass collapse handlers; the body starts expanded.
     */
    protected boolean isCollapsed = false;
    private boolean isEditable;
    /**
     * Set when any field has an OCR code in editable mode, so collapsing hides the scan button,
     * and expanding restores it, only when it was meant to show.
     */
    private boolean hasBtnScanQrCode = false;
    /**
     * Public flag raised by the scan click; nothing in this class clears it.
     */
    public boolean isWaitingScanResults = false;

    protected Button btnScanQrCode;

    public interface DeleteCategoryListener {
        public void onCategoryDeleted(final Category category);
    }

    public interface ChildCategoryRemovedFromViewListener {
        public void onChildCategoryRemovedFromView(final Category category);
    }

    protected ImageButton btnDeleteCategory;

    private DeleteCategoryListener deleteCategoryListener;
    private ChildCategoryRemovedFromViewListener childCategoryRemovedFromViewListener;

    protected ImageView categoryIconImageView;

    /**
     * Inflates nothing; a subclass using it must set the view, category and categoryBody itself.
     */
    public CategoryView() {
    }

    public CategoryView(Category category, Context context) {
        // Defaults to a shown header and editable mode, with no next-tab button.
        this(category, context, false, true);
    }

    public CategoryView(final Category category, Context context, boolean hideHeader, boolean isEditable) {
        this(category, context, hideHeader, isEditable, false, false);
    }

    public CategoryView(final Category category, final Context context, boolean hideHeader, boolean isEditable, boolean addNextTab, boolean showPreview) {
        this.category = category;
        this.isEditable = isEditable;

        // context must be an Activity, both for this inflater and later for
        // startActivityForResult.
        final ConstraintLayout layout = (ConstraintLayout) ((Activity) context).getLayoutInflater().inflate(getTemplateId(), null);
        layout.setTag(category.getCategoryId());

        captionTextSwitcher = (TextSwitcher) layout.findViewById(R.id.category_caption_text_switcher);
        captionSubTextView = (TextView) layout.findViewById(R.id.category_caption_subtitle);
        btnCollapseCategory = (ImageButton) layout.findViewById(R.id.imagebutton_collapse_category_duplicate);
        btnDeleteCategory = (ImageButton) layout.findViewById(R.id.imagebutton_delete_category);

        categoryIconImageView = (ImageView) layout.findViewById(R.id.imageview_category_icon);

        // Editable mode shows the name and hides the icon. Read-only mode hides the subtitle,
        // drops the white background and top margin, and shows a separator. hideHeader matters
        // only in read-only mode, where it hides the caption and the collapse button.
        if (isEditable) {
            captionTextSwitcher.setCurrentText(category.getName());
            categoryIconImageView.setVisibility(View.GONE);
        } else {
            captionSubTextView.setVisibility(View.GONE);

            if (hideHeader) {
                captionTextSwitcher.setVisibility(View.GONE);
                btnCollapseCategory.setVisibility(View.GONE);
            } else {
                captionTextSwitcher.setCurrentText(category.getName());
                setupCategoryIcon(context);
            }

            layout.findViewById(R.id.white_background).setVisibility(View.GONE);
            layout.findViewById(R.id.margin_top_10).setVisibility(View.GONE);
            layout.findViewById(R.id.category_separator).setVisibility(View.VISIBLE);
        }

        if (addNextTab) {
            Button buttonNextTab = layout.findViewById(R.id.button_next_tab_duplicate);
            buttonNextTab.setVisibility(View.VISIBLE);

            if (showPreview) {
                buttonNextTab.setText(context.getString(R.string.preview));
            }
        }

        bodyCount = 1; // add first body

        categoryBody = layout.findViewById(R.id.category_body);

        // Hidden here in read-only mode; loadFieldsForView shows it in editable mode when a field
        // has an OCR code.
        btnScanQrCode = (Button) layout.findViewById(R.id.btnScanQrCode);

        if (this.isEditable) {
            btnScanQrCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The license key is read at click time, so a key saved after this view was
                    // built is still used.
                    final SharedPreferences prefs = context.getSharedPreferences("preferencies", Context.MODE_PRIVATE);
                    String licenseKey = prefs.getString("IDSCAN_SCANNING_KEY", "");

                    Intent serviceIntent = new Intent(context, PDF417ScanActivity.class);
                    serviceIntent.putExtra("license_key", licenseKey);
                    // Raised before the launch; the result comes back to the Activity's
                    // onActivityResult under Constance.SCAN_ACTIVITY_CODE, not to this view.
                    isWaitingScanResults = true;
                    ((Activity)context).startActivityForResult(serviceIntent, Constance.SCAN_ACTIVITY_CODE);
                }
            });
        } else {
            btnScanQrCode.setVisibility(View.GONE);
        }

        // Deletable categories in editable mode get a delete button in place of the collapse
        // button. A click only calls deleteCategoryListener and does nothing if none is set, so
        // removal is left to the owner.
        if (isEditable && category.getIsDeletable()) {
            btnCollapseCategory.setVisibility(View.GONE);
            btnDeleteCategory.setVisibility(View.VISIBLE);

            btnDeleteCategory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (deleteCategoryListener != null) {
                        deleteCategoryListener.onCategoryDeleted(category);
                    }
                }
            });
        } else if (isEditable || !hideHeader) {
            btnCollapseCategory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In editable mode the subtitle shows only while the body is collapsed, and
                    // the scan button follows the body only when a field needed it.
                    if (isCollapsed) {
                        btnCollapseCategory.setBackground(v.getContext().getDrawable(R.drawable.ic_black_arrow_up));
                        if (isEditable) {
                            captionSubTextView.setVisibility(View.GONE);
                        }

                        categoryBody.setVisibility(View.VISIBLE);

                        if (hasBtnScanQrCode) {
                            btnScanQrCode.setVisibility(View.VISIBLE);
                        }
                    } else {
                        btnCollapseCategory.setBackground(v.getContext().getDrawable(R.drawable.ic_black_arrow_down));
                        if (isEditable) {
                            captionSubTextView.setVisibility(View.VISIBLE);
                        }

                        categoryBody.setVisibility(View.GONE);

                        if (hasBtnScanQrCode) {
                            btnScanQrCode.setVisibility(View.GONE);
                        }
                    }

                    isCollapsed = !isCollapsed;
                }
            });
        }

        setView(layout);

        Log.d("notaryAct", "===> CategoryView constructor. Starting to loadFieldsForView");
        // Runs last, after categoryBody, isEditable and btnScanQrCode are set, because it uses all
        // three; subclasses override it to fill the body differently.
        loadFieldsForView(category, context);
    }



    protected void loadFieldsForView(final Category category, final Context context) {
        // True only for the first field, though addField does not use it.
        boolean skipHeader = true;
        for (Field field : category.getFields()) {
            FieldView view = FieldBuilder.createField(field, context, isEditable);
            addField(view, skipHeader);

            // A non-empty OCR code on any field shows the scan button, but only in editable mode.
            if (field.getOcrCode() != null && field.getOcrCode().length() > 0 && this.isEditable) {
                btnScanQrCode.setVisibility(View.VISIBLE);
                hasBtnScanQrCode = true;
            }

            skipHeader = false;
        }
    }

    /**
     * For code "signer", joins the first and last name field values with a space and reads null
     * values as empty; for example, first "A" and a null last name give "A ". Any other code gives
     * an empty string. The code must not be null, since a switch on a null String throws
     * NullPointerException.
     */
    private String setCaptionSubtitle(final Category category) {
        String subtitle = "";

        switch (category.getCode()) {
            case "signer":
                String firstName = "";
                String lastName = "";
                for (Field field: category.getFields()) {
                    if (field.getCode().equals("signer_first_name")) {
                        firstName = field.getValue();
                        if (firstName == null) {
                            firstName = "";
                        }
                    }

                    if (field.getCode().equals("signer_last_name")) {
                        lastName = field.getValue();
                        if (lastName == null) {
                            lastName = "";
                        }
                    }
                }

                subtitle = firstName + " " + lastName;
                break;
        }

        return subtitle;
    }

    protected int getTemplateId() {
        return R.layout.category_single;
    }

    /**
     * A category holds no value of its own; its values live in its child fields, so setValue does
     * nothing and getValue returns null.
     */
    @Override
    public void setValue(String value) {}

    @Override
    public String getValue() { return null; }

    public TextView getCaptionTextView() {
        return captionTextView;
    }

    /**
     * Formats with the default locale; for example, name "Witness" and index 2 give "Witness #2".
     * An animated change cross-fades through the TextSwitcher, otherwise the text is replaced at
     * once. captionTextSwitcher must have been set by the inflating constructor.
     */
    public void setCaptionViewWithIndex(int index, boolean isAnimated) {
        String text = String.format(Locale.getDefault(), "%s #%d", category.getName(), index);
        if (isAnimated) {
            captionTextSwitcher.setInAnimation(getView().getContext(), android.R.anim.fade_in);
            captionTextSwitcher.setOutAnimation(getView().getContext(), android.R.anim.fade_out);
            captionTextSwitcher.setText(text);
        } else {
            captionTextSwitcher.setCurrentText(text);
        }
    }

    public ViewGroup getBodyView() {
        return categoryBody;
    }

    public int getEntriesCount() {
        return bodyCount;
    }

    /**
     * Appends to both the list and the body so their orders match; skipHeader is not used.
     */
    public void addField(final FieldView fieldView, final boolean skipHeader) {
        fieldViews.add(fieldView);

        categoryBody.addView(fieldView.getView());
    }

    /**
     * Removes the first child whose category UUID matches. The view slides down and fades over 300
     * ms and is only hidden when the animation ends, while the list entry and the sub-category
     * entry go at once, so the renumbering listener sees the updated list. Every child must be a
     * CategoryView, and childCategoryRemovedFromViewListener must be set before the animation
     * ends.
     */
    public void removeCategory(final Category category) {
        if (fieldViews == null) {
            return;
        }

        for (int i = 0; i < fieldViews.size(); i++) {
            final CategoryView categoryView = (CategoryView)fieldViews.get(i);
            if (categoryView == null) {
                continue;
            }

            if (categoryView.getCategory().getUuid().equals(category.getUuid())) {
                final View view = categoryView.getView();
                view.animate()
                        .translationY(view.getHeight())
                        .alpha(0.0f)
                        .setDuration(300)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(final Animator animation) {
                                super.onAnimationEnd(animation);

                                view.setVisibility(View.GONE);
                                childCategoryRemovedFromViewListener.onChildCategoryRemovedFromView(category);
                            }
                        });

                // The loop stops right after this, so the shifted indexes are never read.
                fieldViews.remove(i);

                // Without a sub-category list, only the view and its fieldViews entry are removed.
                if (this.category.getCategories() == null) {
                    return;
                }

                // Drops the matching sub-category from the model too, so the model matches the
                // views.
                for (int j = 0; j < this.category.getCategories().size(); j++) {
                    if (this.category.getCategories().get(j).getUuid().equals(category.getUuid())) {
                        this.category.getCategories().remove(j);
                        break;
                    }
                }

                break;
            }
        }

    }

    public List<FieldView> getFieldViews() {
        return fieldViews;
    }

    public Category getCategory() {
        return category;
    }

    public boolean isEditableOnFirstPage() {
        return true;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    /**
     * Picks the icon by category code. Several codes share the document icon, and unknown codes
     * fall back to the notarial act icon. categoryIconImageView must already be found, and the
     * code must not be null, since a switch on a null String throws.
     */
    protected void setupCategoryIcon(Context context) {
        switch (category.getCode()) {
            case "signer":
                categoryIconImageView.setImageDrawable(context.getDrawable(R.drawable.ic_signer));
                break;
            case "naact":
                categoryIconImageView.setImageDrawable(context.getDrawable(R.drawable.ic_notarial_act));
                break;
            case "document":
                categoryIconImageView.setImageDrawable(context.getDrawable(R.drawable.ic_document));
                break;
            case "witness":
                categoryIconImageView.setImageDrawable(context.getDrawable(R.drawable.ic_document));
                break;
            case "comment":
                categoryIconImageView.setImageDrawable(context.getDrawable(R.drawable.ic_comment));
                break;
            case "fee":
                categoryIconImageView.setImageDrawable(context.getDrawable(R.drawable.ic_fee));
                break;
            case "poa":
                categoryIconImageView.setImageDrawable(context.getDrawable(R.drawable.ic_document));
                break;
            case "signernote":
                categoryIconImageView.setImageDrawable(context.getDrawable(R.drawable.ic_document));
                break;
            default:
                categoryIconImageView.setImageDrawable(context.getDrawable(R.drawable.ic_notarial_act));
                break;
        }
    }

    public void setDeleteCategoryListener(DeleteCategoryListener listener) {
        this.deleteCategoryListener = listener;
    }

    public void setChildCategoryRemovedFromViewListener(ChildCategoryRemovedFromViewListener listener) {
        this.childCategoryRemovedFromViewListener = listener;
    }
}
