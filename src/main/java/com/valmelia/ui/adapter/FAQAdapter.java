/*
 * Supplies an ExpandableListView with data from a FAQHolder: each Section becomes a group whose
 * header shows its title, and each Item becomes a child row. The constructor appends an About
 * section and a License section, each holding one item whose question is a marker string.
 * getChildType maps those markers to view types 0 and 1 and every other question to 2, and
 * getChildView chooses the layout by that type. Ordinary rows render question and answer as HTML,
 * with an optional action whose URL is kept in the view's tag for LinkClickListener to open.
 */
package com.valmelia.ui.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.valmelia.model.faq.FAQHolder;
import com.valmelia.model.faq.Item;
import com.valmelia.model.faq.Section;
import com.fcagroup.connect.R;

public final class FAQAdapter extends BaseExpandableListAdapter {
    private LayoutInflater inflater;
    private FAQHolder faqHolder;
    /**
     * Package-visible so that LinkClickListener can start activities from it.
     */
    Context context;
    /**
     * One listener is shared by every action view and tells them apart by the URL stored in each
     * view's tag.
     */
    private View.OnClickListener clickListener = new LinkClickListener(this);

    /**
     * Appends to the holder's own section list, so About and License come after the sections it
     * already has, and each adapter built on the same holder appends them once more.
     */
    public FAQAdapter(Context context, FAQHolder faqHolder) {
        this.context = context;
        this.faqHolder = faqHolder;
        inflater = LayoutInflater.from(context);
        Section aboutSection = new Section();
        aboutSection.setTitle(context.getString(R.string.About));
        Item aboutItem = new Item();
        // This marker must match a case label in getChildType exactly, or the item is drawn as an
        // ordinary FAQ row.
        aboutItem.setQuestion("ID_QUESTION_ABOUT");
        aboutSection.getItems().add(aboutItem);
        faqHolder.getSections().add(aboutSection);
        Section licenseSection = new Section();
        licenseSection.setTitle(context.getString(R.string.license));
        Item licenseItem = new Item();
        licenseItem.setQuestion("ID_QUESTION_LICENSE");
        licenseSection.getItems().add(licenseItem);
        faqHolder.getSections().add(licenseSection);
    }

    public final int getGroupCount() {
        return faqHolder.getSections().size();
    }

    public final int getChildrenCount(int groupPosition) {
        return getSection(groupPosition).getItems().size();
    }

    public final Object getGroup(int groupPosition) {
        return getSection(groupPosition);
    }

    private Section getSection(int groupPosition) {
        return faqHolder.getSections().get(groupPosition);
    }

    public final Object getChild(int groupPosition, int childPosition) {
        return getItem(groupPosition, childPosition);
    }

    public final Item getItem(int groupPosition, int childPosition) {
        return getSection(groupPosition).getItems().get(childPosition);
    }

    public final long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Child ids are positions within their group, so they repeat across groups; hasStableIds
     * returning false keeps the list from relying on them.
     */
    public final long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    public final boolean hasStableIds() {
        return false;
    }

    public final View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView;
        // A group expands whenever its header is shown, recycled or not, so every section is open.
        // The parent must be an ExpandableListView.
        if (view == null) {
            view = inflater.inflate(R.layout.list_item_faq_header, parent, false);
        }
        ((ExpandableListView) parent).expandGroup(groupPosition);
        ((TextView) view).setText(getSection(groupPosition).getTitle());
        return view;
    }

    public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view;
        // With three child types, the list passes back a convertView only from a row of the same
        // type, which is why the default branch can cast its tag to FAQViewHolder.
        switch (getChildType(groupPosition, childPosition)) {
            case 0:
                return createAboutView(convertView, parent);
            case 1:
                view = convertView;
                if (view == null) {
                    view = inflater.inflate(R.layout.list_item_faq_license, parent, false);
                }
                return view;
            default:
                FAQViewHolder holder;
                View itemView;
                if (convertView == null) {
                    View inflated = inflater.inflate(R.layout.list_item_faq_item, parent, false);
                    holder = new FAQViewHolder(this, inflated);
                    inflated.setTag(holder);
                    itemView = inflated;
                } else {
                    holder = (FAQViewHolder) convertView.getTag();
                    itemView = convertView;
                }
                Item item = getItem(groupPosition, childPosition);
                // Question and answer are parsed as HTML, so markup in the FAQ text is shown as
                // styled text.
                holder.questionView.setText(Html.fromHtml(item.getQuestion()));
                holder.answerView.setText(Html.fromHtml(item.getAnswer()));
                if (item.getAction() != null) {
                    holder.actionView.setText(item.getAction().getText());
                    holder.actionView.setOnClickListener(clickListener);
                    // The tag holds the action value, which LinkClickListener reads back as a URI
                    // string.
                    holder.actionView.setTag(item.getAction().getValue());
                } else {
                    // Hidden with empty text, because setDetailVisibility shows it only when it
                    // has text.
                    holder.actionView.setText("");
                    holder.actionView.setVisibility(View.GONE);
                }
                // Applied on every bind because a recycled row keeps the visibility set for its
                // previous item.
                setDetailVisibility(holder, item.isExpanded());
                return itemView;
        }
    }

    private View createAboutView(View view, ViewGroup viewGroup) {
        // The version line is filled only when the row is first inflated, and a recycled About row
        // keeps its text; if the package lookup fails, the stack trace is printed and the layout's
        // own text stays.
        if (view == null) {
            view = this.inflater.inflate(R.layout.list_item_faq_about, viewGroup, false);
            try {
                String versionName = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName;
                ((TextView) view.findViewById(R.id.tv_version)).setText(this.context.getString(R.string.version) + " " + versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return view;
    }

    public final boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public final int getChildTypeCount() {
        return 3;
    }

    public final int getChildType(int groupPosition, int childPosition) {
        String question = getItem(groupPosition, childPosition).getQuestion();
        // Switching on the question string throws NullPointerException for a null question, so
        // every item needs one.
        switch (question) {
            case "ID_QUESTION_ABOUT":
                return 0;
            case "ID_QUESTION_LICENSE":
                return 1;
            default:
                return 2;
        }
    }

    /**
     * When expanded, only views with text are shown.
     */
    public static void setDetailVisibility(FAQViewHolder holder, boolean isExpanded) {
        // When expanded, the answer and action are shown only if they hold text, and an empty one
        // keeps its earlier visibility; when collapsed, both are hidden whatever their text.
        if (isExpanded) {
            if (holder.answerView.length() > 0) {
                holder.answerView.setVisibility(View.VISIBLE);
            }
            if (holder.actionView.length() > 0) {
                holder.actionView.setVisibility(View.VISIBLE);
                return;
            } else {
                return;
            }
        }
        holder.answerView.setVisibility(View.GONE);
        holder.actionView.setVisibility(View.GONE);
    }
}
