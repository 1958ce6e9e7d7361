/*
 * Builds a feedback form entirely in code: a ScrollView holding one RelativeLayout with six
 * stacked sections (title, email, feedback text, category radio buttons, privacy banner,
 * system-details opt-in). Each builder method creates one section, gives it a fixed numeric id and
 * a "pelleren" tag, and places it with a BELOW rule that names the id of the section above it. The
 * vertical order therefore comes from that id chain (1, 4, 5, 6, 7, 8), not from the addView
 * indices. The four margin fields are shared by every builder and must hold their values before
 * init runs, because the constructors call it straight away.
 */
package com.pelleren;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

public class PellerenView extends ScrollView {
    /**
     * Margin and padding values are passed directly to setMargins and setPadding, so they are raw
     * pixels and do not scale with screen density.
     */
    int left=6;
    int right=6;
    int top=6;
    int bottom=6;

    /**
     * All three constructors build the same form through init, so XML attributes and styles affect
     * only the ScrollView itself, not the generated children.
     */
    public PellerenView(Context context) {
        super(context);
        init(context);
    }
    public PellerenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PellerenView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * A ScrollView accepts a single direct child, so every section goes into mainLayout and only
     * mainLayout is added to this view.
     */
    private void init(Context context) {
        RelativeLayout mainLayout=getMainLayout(context);
        RelativeLayout titleLayout=getTitleView(context);
        EditText emailView=getEmailView(context);
        EditText feedbackText=getFeedbackView(context);
        RadioGroup optionsGroup=getRadioGroup(context);
        TextView privacyBanner=getPrivacyBanner(context);
        RelativeLayout systemDetails=getSystemDetailView(context);


        // The index arguments only set child order. On screen, each section sits where its BELOW
        // rule places it.
        mainLayout.addView(titleLayout,0);
        mainLayout.addView(emailView,1);
        mainLayout.addView(feedbackText,2);
        mainLayout.addView(optionsGroup,3);
        mainLayout.addView(privacyBanner,4);
        mainLayout.addView(systemDetails,5);
        addView(mainLayout);
    }

    /**
     * Placed under the title holder (id 1). Its own id 4 is the anchor for the feedback box, so
     * changing it means changing the BELOW rule in getFeedbackView as well.
     */
    private EditText getEmailView(Context context) {

        EditText text=new EditText(context);
        RelativeLayout.LayoutParams feedbackParam=matchParentWidth();
        feedbackParam.addRule(RelativeLayout.BELOW, 1);
        feedbackParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        feedbackParam.setMargins(left, 0, right, bottom);
        text.setTag("pellerenFeedbackEmail");
        text.setSingleLine();
        text.setHint("Email (Optional).");
        text.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        text.setLayoutParams(feedbackParam);
        text.setId(4);
        return text;
    }

    /**
     * Fills the ScrollView both ways and is the RelativeLayout whose ids the BELOW rules of all
     * the sections refer to.
     */
    private RelativeLayout getMainLayout(Context context) {
        RelativeLayout.LayoutParams mainLayoutParams=fillParent();
        RelativeLayout layout=new RelativeLayout(context);
        layout.setLayoutParams(mainLayoutParams);
        return layout;
    }

    /**
     * The icon gets id 2 and the headline id 3. The headline sits RIGHT_OF the icon, and the
     * summary sits RIGHT_OF the icon and BELOW the headline. No image or summary text is set here,
     * and the holder's id 1 anchors the email field.
     */
    private RelativeLayout getTitleView(Context context) {
        RelativeLayout layout=new RelativeLayout(context);
        RelativeLayout.LayoutParams layoutParams=matchParentWidth();
        layoutParams.setMargins(left, 0, right, bottom);
        layout.setLayoutParams(layoutParams);
        layout.setTag("pellerenTitleHolder");
        layout.setId(1);
        ImageView appIcon=new ImageView(context);
        RelativeLayout.LayoutParams imageParams=wrapContent();
        imageParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        appIcon.setTag("pellerenIcon");
        appIcon.setLayoutParams(imageParams);
        appIcon.setId(2);
        TextView appHeadLine=new TextView(context);
        RelativeLayout.LayoutParams appHeadLineParam=matchParentWidth();
        appHeadLineParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        appHeadLineParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        appHeadLineParam.addRule(RelativeLayout.RIGHT_OF,2);
        appHeadLineParam.addRule(RelativeLayout.CENTER_VERTICAL);
        appHeadLine.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        appHeadLine.setTag("pellerenHeadline");
        appHeadLine.setText("Feedback");
        appHeadLine.setSingleLine();
        appHeadLine.setLayoutParams(appHeadLineParam);
        appHeadLine.setId(3);

        TextView appSummary = new TextView(context);
        RelativeLayout.LayoutParams appSummaryParam=matchParentWidth();
        appSummaryParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        appSummaryParam.addRule(RelativeLayout.BELOW,3);
        appSummaryParam.addRule(RelativeLayout.RIGHT_OF,2);
        appSummaryParam.addRule(RelativeLayout.CENTER_VERTICAL);
        appSummary.setTextAppearance(context, android.R.style.TextAppearance_Small);
        appSummary.setTag("pellerenDescription");
        appSummary.setEllipsize(TextUtils.TruncateAt.END);
        appSummary.setLayoutParams(appSummaryParam);
        layout.addView(appIcon);
        layout.addView(appHeadLine);
        layout.addView(appSummary);
        return layout;
    }

    /**
     * Placed under the email field (id 4), and its id 5 anchors the radio group.
     */
    private EditText getFeedbackView(Context context) {
        EditText text=new EditText(context);
        RelativeLayout.LayoutParams feedbackParam=matchParentWidth();
        feedbackParam.addRule(RelativeLayout.BELOW, 4);
        feedbackParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        feedbackParam.setMargins(left, 0, right, bottom);
        text.setTag("pellerenFeedback");
        text.setMaxLines(4);
        // setLines fixes the height at exactly four lines, so the box keeps the same size and
        // longer input scrolls inside it.
        text.setLines(4);
        text.setHint("Your feedback is very important for us.");
        text.setLayoutParams(feedbackParam);
        text.setId(5);
        return text;
    }

    /**
     * Placed under the feedback box (id 5). The horizontal group lets only one category be checked
     * at a time, and its id 6 anchors the privacy banner.
     */
    private RadioGroup getRadioGroup(Context context) {
        RadioGroup optionsGroup=new RadioGroup(context);
        RelativeLayout.LayoutParams optionsGroupParams=matchParentWidth();
        optionsGroupParams.addRule(RelativeLayout.BELOW, 5);
        optionsGroupParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        optionsGroup.setLayoutParams(optionsGroupParams);
        optionsGroup.setTag("pellerenOptionsGroup");
        optionsGroup.setOrientation(LinearLayout.HORIZONTAL);
        // This still applies even though it comes after setLayoutParams, because the group holds
        // this same params object. The bottom margin is 0 here, while most other sections use
        // bottom.
        optionsGroupParams.setMargins(left, 0, right, 0);
        ArrayList<String> list=new ArrayList<String>();
        list.add("Bug");
        list.add("Feature");
        list.add("Other");
        RelativeLayout.LayoutParams radioButtonLayout=wrapContent();
        // Buttons get ids 10, 11, 12 and tags pellerenBug, pellerenFeature, pellerenOther. The group
        // reports the checked button by these ids, so a new list entry gets the next id and a
        // matching tag.
        for(int i=0;i<list.size();i++)
        {
            RadioButton radioButton=new RadioButton(context);
            String id=list.get(i);
            radioButton.setText(id);
            radioButton.setId(i+10);
            radioButton.setTag("pelleren"+id);
            optionsGroup.addView(radioButton,i,radioButtonLayout);
        }
        optionsGroup.setId(6);
        return optionsGroup;
    }

    /**
     * Spans the full width with no margins, so the gray background runs edge to edge. Only the
     * left padding indents the text, and its id 7 anchors the system-details holder.
     */
    private TextView getPrivacyBanner(Context context) {
        TextView text=new TextView(context);
        text.setTag("pellerenPrivacyTitle");
        text.setText("Privacy");
        text.setPadding(left, 0, 0, 0);
        text.setBackgroundColor(Color.GRAY);
        RelativeLayout.LayoutParams privacyParam=matchParentWidth();
        privacyParam.addRule(RelativeLayout.BELOW,6);
        text.setLayoutParams(privacyParam);
        text.setId(7);
        return text;
    }

    /**
     * The checkbox (id 9) is pinned to the right edge and fills the holder's height. The headline
     * and the description both sit LEFT_OF it, so they share the remaining width, and the
     * description sits BELOW the headline's id.
     */
    private RelativeLayout getSystemDetailView(Context context) {
        RelativeLayout layout=new RelativeLayout(context);
        RelativeLayout.LayoutParams layoutParams=matchParentWidth();
        layoutParams.setMargins(left, 0, right, bottom);
        layoutParams.addRule(RelativeLayout.BELOW,7);
        layout.setTag("pellerenSystemSettingHolder");
        layout.setId(8);
        layout.setLayoutParams(layoutParams);

        CheckBox pellerenSystemcheckbox = new CheckBox(context);
        RelativeLayout.LayoutParams imageParams=matchParentHeight();
        imageParams.addRule(RelativeLayout.CENTER_VERTICAL);
        imageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        imageParams.setMargins(left, top, right, bottom);
        pellerenSystemcheckbox.setTag("pellerenSystemcheckbox");
        pellerenSystemcheckbox.setLayoutParams(imageParams);
        pellerenSystemcheckbox.setId(9);
        TextView systemDetailsHeadline=new TextView(context);
        RelativeLayout.LayoutParams systemDetailsHeadlineParams=matchParentWidth();
        // This top margin matches the checkbox's top margin, so the headline's first line starts
        // level with the checkbox's top.
        systemDetailsHeadlineParams.setMargins(0,top,0,0);
        systemDetailsHeadlineParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        systemDetailsHeadlineParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        systemDetailsHeadlineParams.addRule(RelativeLayout.LEFT_OF,9);
        systemDetailsHeadline.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        systemDetailsHeadline.setTag("pellerenSystemDetailsHeadline");
        systemDetailsHeadline.setText("Include System Details");
        systemDetailsHeadline.setSingleLine();
        systemDetailsHeadline.setLayoutParams(systemDetailsHeadlineParams);
        systemDetailsHeadline.setId(10);

        TextView systemDetailsDesc=new TextView(context);
        RelativeLayout.LayoutParams systemDetailsParams=matchParentWidth();
        systemDetailsParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        systemDetailsParams.addRule(RelativeLayout.BELOW,10);
        systemDetailsParams.addRule(RelativeLayout.LEFT_OF,9);
        systemDetailsDesc.setTextAppearance(context, android.R.style.TextAppearance_Small);
        systemDetailsDesc.setTag("pellerenSystemDetailsDesc");
        systemDetailsDesc.setEllipsize(TextUtils.TruncateAt.END);
        systemDetailsDesc.setText("Only for debugging.");
        // Exactly two lines are reserved, and longer text is cut with an ellipsis at the end.
        systemDetailsDesc.setLines(2);
        systemDetailsDesc.setMaxLines(2);
        systemDetailsDesc.setLayoutParams(systemDetailsParams);

        layout.addView(pellerenSystemcheckbox);
        layout.addView(systemDetailsHeadline);
        layout.addView(systemDetailsDesc);
        return layout;
    }
    private RelativeLayout.LayoutParams wrapContent() {
        return new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    }
    private RelativeLayout.LayoutParams fillParent() {
        return new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
    }
    /**
     * Wraps the width and matches the parent's height. Used only for the checkbox, so it stretches
     * to the height of the system-details holder.
     */
    private RelativeLayout.LayoutParams matchParentHeight() {
        return new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    }
    private RelativeLayout.LayoutParams matchParentWidth() {
        return new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    }
}
