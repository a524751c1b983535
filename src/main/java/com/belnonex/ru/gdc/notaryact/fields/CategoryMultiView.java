/*
 * Builds a repeating category: a container whose body holds one child CategoryView per entry in
 * the category's sub-category list, each made by FieldBuilder.createCategory. Each child added
 * through addNewChildCategoryView gets a delete listener that asks for confirmation in a dialog
 * before the inherited removeCategory takes it out. Captions are renumbered as "name #n" after
 * every add and after each removal animation ends. In read-only mode the multi_caption header is
 * shown with an icon and a collapse toggle, and the add and next-tab buttons are hidden. In
 * editable mode the next-tab button can read as a preview button.
 */
package com.belnonex.ru.gdc.notaryact.fields;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnonex.ru.gdc.notaryact.R;
import com.belnonex.ru.gdc.notaryact.model.Category;

import java.util.ArrayList;
import java.util.List;

public class CategoryMultiView extends CategoryView{

    protected List<Category> categories = new ArrayList<>();
    /**
     * Passed to every child category and decides which header and buttons this view shows; fixed
     * at construction.
     */
    private boolean isEditable;

    public CategoryMultiView(Category category, Context context, boolean isEditable, boolean showPreview) {
        // The parent's no-argument constructor inflates nothing, so this constructor sets up the
        // layout, category and body itself.
        super();

        this.category = category;
        this.isEditable = isEditable;
        final LinearLayout layout = (LinearLayout) ((Activity)context).getLayoutInflater().inflate(getTemplateId(), null);
        layout.setTag(category.getCategoryId());
        // The header views are looked up and wired only in read-only mode, so captionTextView,
        // categoryIconImageView and btnCollapseCategory stay null in editable mode.
        if (!this.isEditable) {
            ((ConstraintLayout) layout.findViewById(R.id.multi_caption)).setVisibility(View.VISIBLE);
            categoryIconImageView = layout.findViewById(R.id.imageview_category_icon);
            setupCategoryIcon(context);
            captionTextView = layout.findViewById(R.id.category_caption);
            captionTextView.setText(category.getName());
            btnCollapseCategory = layout.findViewById(R.id.imagebutton_collapse_category);
            // Uses the parent's isCollapsed flag to toggle the body and flip the arrow; the
            // separator is visible only while the body is collapsed.
            btnCollapseCategory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isCollapsed) {
                        btnCollapseCategory.setBackground(v.getContext().getDrawable(R.drawable.ic_black_arrow_up));
                        categoryBody.setVisibility(View.VISIBLE);
                        layout.findViewById(R.id.multicategory_separator).setVisibility(View.GONE);
                    } else {
                        btnCollapseCategory.setBackground(v.getContext().getDrawable(R.drawable.ic_black_arrow_down));
                        categoryBody.setVisibility(View.GONE);
                        layout.findViewById(R.id.multicategory_separator).setVisibility(View.VISIBLE);
                    }

                    isCollapsed = !isCollapsed;
                }
            });
        }

        // categoryBody must be set before loadFieldsForView, because addField adds each child's
        // view to it.
        categoryBody = layout.findViewById(R.id.category_multi_body);

        setView(layout);

        // Called here and not by the parent constructor, since this class builds its own layout.
        loadFieldsForView(this.category, context);

        LinearLayout buttonAdd = (LinearLayout) layout.findViewById(R.id.category_body_add);
        // Tagged with the category UUID, as the hint text below is.
        buttonAdd.setTag(category.getUuid());

        Button buttonNextTab = layout.findViewById(R.id.button_next_tab);

        if (!this.isEditable) {
            buttonAdd.setVisibility(View.GONE);
            buttonNextTab.setVisibility(View.GONE);
        } else {
            if (showPreview) {
                buttonNextTab.setText(context.getString(R.string.preview));
            }
        }

        TextView tv = (TextView) layout.findViewById(R.id.category_multi_body_text);

        // The hint changes once at least one entry exists; for example, a category named "Signer"
        // with no sub-categories gets the first-entry hint followed by " signer". It is set only
        // here, so later adds or removals leave it as is.
        if (category.getCategories() != null && category.getCategories().size() > 0) {
            tv.setText(context.getResources().getString(R.string.addEntry_addCategory_hint) + " " +
                    category.getName().toLowerCase());
        } else {
            tv.setText(context.getResources().getString(R.string.addEntry_addCategory_first_hint) + " " +
                    category.getName().toLowerCase());
        }

        tv.setTag(category.getUuid());
    }

    public CategoryMultiView(Category category, Context context) {
        this(category, context, true, false);
    }

    /**
     * Replaces the parent's field loading with one child view per sub-category; getCategories must
     * not be null here, since the loop reads it directly.
     */
    protected void loadFieldsForView(final Category category, final Context context) {
        for (Category multiCategory : category.getCategories()) {
            CategoryView categoryView = FieldBuilder.createCategory(multiCategory, context, true, isEditable,
                    false, false);
            addNewChildCategoryView(categoryView, context);
        }
    }

    /**
     * Numbers children from 1 in their current list order, so later entries shift down after a
     * removal; for example, A, B, C with B removed become A #1 and C #2. Every child must be a
     * CategoryView, or the cast throws.
     */
    private void updateMultiCategoryCaptionWithIndexes(CategoryView multiCategoryView, boolean useAnimation) {
        List<FieldView> childFieldViews = multiCategoryView.getFieldViews(); // list of category views added in multicategory
        for (int i = 0; i < childFieldViews.size(); i++) {
            CategoryView childCategoryView = (CategoryView)childFieldViews.get(i);
            childCategoryView.setCaptionViewWithIndex(i + 1, useAnimation);
        }
    }

    /**
     * Linear search by UUID over the child list; returns -1 when no child matches.
     */
    private int getChildIndexInMultiCategory(CategoryView multiCategoryView, Category childCategory) {
        List<FieldView> childFieldViews = multiCategoryView.getFieldViews(); // list of category views added in multicategory
        int index = -1;
        for (int i = 0; i < childFieldViews.size(); i++) {
            CategoryView v = (CategoryView)childFieldViews.get(i);
            if (v.getCategory().getUuid().equals(childCategory.getUuid())) {
                return i;
            }
        }

        return index;
    }

    public void addNewChildCategoryView(CategoryView categoryView, final Context context) {
        categoryView.setDeleteCategoryListener(new DeleteCategoryListener() {
            @Override
            public void onCategoryDeleted(final Category category) {
                // Looked up when delete is pressed, so the dialog shows the entry's current
                // number, index + 1.
                final int index = getChildIndexInMultiCategory(CategoryMultiView.this, category);

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setCancelable(true);
                builder.setTitle(context.getString(R.string.add_entry_delete_category_dialog_title_with_index,
                        category.getName(), index + 1));

                builder.setMessage(context.getString(R.string.add_entry_delete_category_dialog_message_with_index,
                        category.getName(), index + 1));

                builder.setPositiveButton(context.getString(R.string.button_yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Removal runs only after the user confirms; removeCategory
                                // animates the view out and drops it from the child list and from
                                // the sub-category list.
                                removeCategory(category);
                            }
                        });
                builder.setNegativeButton(context.getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        // Set on this view itself, which is where removeCategory calls it; each add replaces it
        // with an equivalent listener.
        ChildCategoryRemovedFromViewListener removedFromViewListener = new ChildCategoryRemovedFromViewListener() {
            @Override
            public void onChildCategoryRemovedFromView(Category category) {
                updateMultiCategoryCaptionWithIndexes(CategoryMultiView.this, true);
            }
        };

        setChildCategoryRemovedFromViewListener(removedFromViewListener);

        // The parent's addField ignores skipHeader.
        addField(categoryView, false);

        // Without animation, so a new entry shows its number at once.
        updateMultiCategoryCaptionWithIndexes(this, false);
    }

    @Override
    protected int getTemplateId() {
        return R.layout.category_multi;
    }

    /**
     * Returns false for repeating categories, where the parent returns true.
     */
    @Override
    public boolean isEditableOnFirstPage() {
        return false;
    }
}
