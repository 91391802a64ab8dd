/*
 * Styles Android views from two sources: themed colors and drawables from the Resources object
 * that init takes from PackageResources, and per-key custom UI settings from the CustomUI config
 * classes. Each apply method takes a view, returns at once when it is null or of the wrong widget
 * type, and otherwise sets colors, backgrounds, text sizes, typefaces or images on it. The
 * custom-text and bubble methods try each custom setting separately and, for color, fall back to a
 * theme color when the custom value is not valid. The contact-image helpers choose a picture from
 * how many contacts a ContactList holds and whether the one contact exists in the database. All
 * state is static: the context and theme resources set by init, which must run before any other
 * method, plus two lock objects and one shared popup avatar field.
 */
package com.caltelix.msg.theme;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caltelix.msg.PackageResources;
import com.caltelix.msg.R;
import com.caltelix.msg.common.CommonLib;
import com.caltelix.msg.customui.CustomUIConfig;
import com.caltelix.msg.customui.CustomUIConvConfig;
import com.caltelix.msg.customui.CustomUIListConfig;
import com.caltelix.msg.customui.CustomUIManager;
import com.caltelix.msg.customui.CustomUIMessageConfig;
import com.caltelix.msg.data.Contact;
import com.caltelix.msg.data.ContactList;
import com.caltelix.msg.ui.MessageUtils;
import com.caltelix.msg.util.ThemeUtils;

/**
 * Applies the current theme and custom UI settings to UI elements.
 */
public class ThemeManager
{
    /**
     * Set only by init; used to read the current theme name, to load contact avatars, and to load
     * drawables from the app's own resources instead of the theme resources.
     */
    private static Context mContext;
    /**
     * Supplies every themed color and drawable below. It stays null until init runs, so calling
     * any method that reads it before then throws NullPointerException.
     */
    private static Resources mThemeResources;

    /**
     * Must be called before any other method here. Calling it again replaces both fields, and
     * every later call uses the new context and resources.
     */
    public static void init(Context context)
    {
        mContext = context;
        mThemeResources = PackageResources.getInstance();
    }

    /**
     * Apply the dynamic theme's layout of text for name.
     * @param assis view to apply the theme to
     */
    public static void applyTextAboutName(View assis)
    {
        // instanceof is false for null and for any view that is not a TextView, so such views are
        // left unchanged rather than throwing.
        if (assis != null && assis instanceof TextView)
        {
            ((TextView)assis).setTextColor(mThemeResources.getColor(R.color.item_content));
        }
    }
    
    /**
     * Apply the dynamic theme's layout of text for site.
     * @param assis view to apply the theme to
     */
    public static void applyTextAboutSite(View assis)
    {
        if (assis != null && assis instanceof TextView)
        {
            ((TextView)assis).setTextColor(mThemeResources.getColor(R.color.text_content));
        }
    }
    
    /**
     * Apply the dynamic theme's layout of text for sms content.
     * @param assis view to apply the theme to
     */
    public static void applyTextContentColor(View assis)
    {
        if (assis != null && assis instanceof TextView)
        {
            ((TextView)assis).setTextColor(mThemeResources.getColor(R.color.text_content));
        }
    }
    
    /**
     * Apply the dynamic theme's layout of text for sms content link.
     * @param assis view to apply the theme to
     */
    public static void applyTextContentLinkColor(View assis)
    {
        // setLinkTextColor changes only the color of link spans in the text; the plain text keeps
        // its current color.
        if (assis != null && assis instanceof TextView)
        {
            ((TextView)assis).setLinkTextColor(mThemeResources.getColor(R.color.text_content_link));
        }
    }
    
    /**
     * Apply the dynamic custom theme's layout of text for sms.
     * @param assis view to apply the theme to
     */
    public static void applyCustomMessageText(View assis)
    {
        if (assis != null && assis instanceof TextView)
        {
            TextView text = (TextView)assis;
            
            // The size is read as a float, but the validity check sees it cast to int, so 18.6f is
            // checked as 18 and, if valid, applied as 18.6 pixels.
            float dimens = CustomUIMessageConfig.getInstance().getFloat("message_body_font_size");
            if (CustomUIConfig.isValidValue((int)dimens))
            {
                // COMPLEX_UNIT_PX sets raw pixels, so the user's font-scale setting does not
                // enlarge this size. When the size is not valid, the view keeps whatever size it
                // already has.
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimens);
            }
            
            String collectionName = CustomUIMessageConfig.getInstance().getString("message_body_font_collection");
            String family = CustomUIMessageConfig.getInstance().getString("message_body_font_family");
            int style = CustomUIMessageConfig.getInstance().getInt("message_body_font_type");
            // A custom typeface is loaded only when both the collection and the family are valid;
            // if either one is missing, the view keeps its current typeface.
            if (CustomUIConfig.isValidValue(collectionName) && CustomUIConfig.isValidValue(family))
            {
                text.setTypeface(MessageUtils.getTypeface(text.getContext(), collectionName, family));
            }
            // The style is applied after the family so it derives from the typeface just set. If
            // the two steps were swapped, setting the family would replace the styled typeface and
            // the style would be lost.
            if (CustomUIConfig.isValidValue(style))
            {
                text.setTypeface(text.getTypeface(), style);
            }
            
            String color = CustomUIMessageConfig.getInstance().getString("message_body_font_color");
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, and
            // nothing in this method catches it, so the exception reaches the caller.
            if (CustomUIConfig.isValidValue(color))
            {
                int itemContentColor = Color.parseColor(color);
                text.setTextColor(itemContentColor);
            }
            else
            {
                // With no valid custom color, the theme's content color is used, so the text color
                // is always set while size and typeface may be left as they were.
                applyTextContentColor(text);
            }
        }
    }

    /**
     * Apply the folder list folder count color 
     * @param assis view to apply the theme to
     */
    public static void applyFolderCountColor(View assis)
    {
        if (assis != null && assis instanceof TextView)
        {
            ((TextView)assis).setTextColor(mThemeResources.getColor(R.color.text_folder_counter));
        }
    }
    
    /**
     * Apply the dynamic theme's layout of text for comment.
     * @param assis view to apply the theme to
     */
    public static void applyTextContentCommentColor(View assis)
    {
        if (assis != null && assis instanceof TextView)
        {
            ((TextView)assis).setTextColor(mThemeResources.getColor(R.color.text_content_comment));
        }
    }
    
    /**
     * Apply the dynamic custom theme's layout of text for status.
     * @param assis view to apply the theme to
     */
    public static void applyCustomStatusText(View assis)
    {
        // Follows the same steps as applyCustomMessageText, but reads the message_status keys, so
        // message bodies and status lines can be sized and colored separately.
        if (assis != null && assis instanceof TextView)
        {
            TextView text = (TextView)assis;
            
            float dimens = CustomUIMessageConfig.getInstance().getFloat("message_status_font_size");
            if (CustomUIConfig.isValidValue((int)dimens))
            {
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimens);
            }
            
            String collectionName = CustomUIMessageConfig.getInstance().getString("message_status_font_collection");
            String family = CustomUIMessageConfig.getInstance().getString("message_status_font_family");
            int style = CustomUIMessageConfig.getInstance().getInt("message_status_font_type");
            if (CustomUIConfig.isValidValue(collectionName) && CustomUIConfig.isValidValue(family))
            {
                text.setTypeface(MessageUtils.getTypeface(text.getContext(), collectionName, family));
            }
            if (CustomUIConfig.isValidValue(style))
            {
                text.setTypeface(text.getTypeface(), style);
            }
            
            String color = CustomUIMessageConfig.getInstance().getString("message_status_font_color");
            if (CustomUIConfig.isValidValue(color))
            {
                int itemContentColor = Color.parseColor(color);
                text.setTextColor(itemContentColor);
            }
            else
            {
                // Without a valid custom color, the status line takes the theme's comment color
                // rather than the content color used for message bodies.
                applyTextContentCommentColor(text);
            }
        }
    }
    
    /**
     * Apply the dynamic theme's layout of text for title.
     * @param assis view to apply the theme to
     */
    public static void applyTextTitleColor(View assis)
    {
        if (assis != null && assis instanceof TextView)
        {
            ((TextView)assis).setTextColor(mThemeResources.getColor(R.color.text_title));
        }
    }
    
    /**
     * Apply the dynamic theme's layout of text item title.
     * @param assis view to apply the theme to
     */
    public static void applyItemTitleColor(View assis)
    {
        if (assis != null && assis instanceof TextView)
        {
            ((TextView)assis).setTextColor(mThemeResources.getColor(R.color.item_title));
        }
    }
    
    /**
     * Apply the dynamic theme's layout of text item content.
     * @param assis view to apply the theme to
     */
    public static void applyItemContentColor(View assis)
    {
        if (assis != null && assis instanceof TextView)
        {
            ((TextView)assis).setTextColor(mThemeResources.getColor(R.color.item_content));
        }
    }
    
    /**
     * Apply the dynamic theme's layout of text item date.
     * @param assis view to apply the theme to
     */
    public static void applyItemDateColor(View assis)
    {
        if (assis != null && assis instanceof TextView)
        {
            ((TextView)assis).setTextColor(mThemeResources.getColor(R.color.item_date));
        }
    }
    
    /**
     * Apply the dynamic theme's layout of item view contact data.
     * @param assis view to apply the theme to
     */
    public static void applyItemFromText(View assis)
    {
        // Reads all four font settings from the list config first and only then applies them. The
        // rules for size, typeface and style match those of the message text methods.
        if (assis != null && assis instanceof TextView)
        {
            TextView text = (TextView)assis;
            
            float dimens = CustomUIListConfig.getInstance().getFloat("list_view_contact_font_size");
            String collectionName = CustomUIListConfig.getInstance().getString("list_view_contact_font_collection");
            String family = CustomUIListConfig.getInstance().getString("list_view_contact_font_family");
            int style = CustomUIListConfig.getInstance().getInt("list_view_contact_font_type");
            
            if (CustomUIConfig.isValidValue((int)dimens))
            {
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimens);
            }
            if (CustomUIConfig.isValidValue(collectionName) && CustomUIConfig.isValidValue(family))
            {
                text.setTypeface(MessageUtils.getTypeface(text.getContext(), collectionName, family));
            }
            if (CustomUIConfig.isValidValue(style))
            {
                text.setTypeface(text.getTypeface(), style);
            }
            
            String color = CustomUIListConfig.getInstance().getString("list_view_contact_font_color");
            if (CustomUIConfig.isValidValue(color))
            {
                int itemContentColor = Color.parseColor(color);
                text.setTextColor(itemContentColor);
            }
            else
            {
                // With no valid custom color, the contact name falls back to the theme's item
                // title color.
                applyItemTitleColor(text);
            }
        }
    }
    
    /**
     * Apply the dynamic theme's layout of item view content data.
     * @param assis view to apply the theme to
     */
    public static void applyItemSubjectText(View assis)
    {
        // Same steps as applyItemFromText using the list_view_subject keys; the fallback color is
        // the theme's item content color.
        if (assis != null && assis instanceof TextView)
        {
            TextView text = (TextView)assis;
            
            float dimens = CustomUIListConfig.getInstance().getFloat("list_view_subject_font_size");
            String collectionName = CustomUIListConfig.getInstance().getString("list_view_subject_font_collection");
            String family = CustomUIListConfig.getInstance().getString("list_view_subject_font_family");
            int style = CustomUIListConfig.getInstance().getInt("list_view_subject_font_type");
            
            if (CustomUIConfig.isValidValue((int)dimens))
            {
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimens);
            }
            if (CustomUIConfig.isValidValue(collectionName) && CustomUIConfig.isValidValue(family))
            {
                text.setTypeface(MessageUtils.getTypeface(text.getContext(), collectionName, family));
            }
            if (CustomUIConfig.isValidValue(style))
            {
                text.setTypeface(text.getTypeface(), style);
            }
            
            String color = CustomUIListConfig.getInstance().getString("list_view_subject_font_color");
            
            if (CustomUIConfig.isValidValue(color))
            {
                int itemContentColor = Color.parseColor(color);
                text.setTextColor(itemContentColor);
            }
            else
            {
                applyItemContentColor(text);
            }
        }
    }
    
    /**
     * Apply the dynamic theme's layout of view time.
     * @param assis view to apply the theme to
     */
    public static void applyItemDateText(View assis)
    {
        // Same steps as applyItemFromText using the list_view_date keys; the fallback color is the
        // theme's item date color.
        if (assis != null && assis instanceof TextView)
        {
            TextView text = (TextView)assis;
            
            float dimens = CustomUIListConfig.getInstance().getFloat("list_view_date_font_size");
            String collectionName = CustomUIListConfig.getInstance().getString("list_view_date_font_collection");
            String family = CustomUIListConfig.getInstance().getString("list_view_date_font_family");
            int style = CustomUIListConfig.getInstance().getInt("list_view_date_font_type");
            if (CustomUIConfig.isValidValue((int)dimens))
            {
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimens);
            }
            if (CustomUIConfig.isValidValue(collectionName) && CustomUIConfig.isValidValue(family))
            {
                text.setTypeface(MessageUtils.getTypeface(text.getContext(), collectionName, family));
            }
            if (CustomUIConfig.isValidValue(style))
            {
                text.setTypeface(text.getTypeface(), style);
            }
            
            String color = CustomUIListConfig.getInstance().getString("list_view_date_font_color");
            if (CustomUIConfig.isValidValue(color))
            {
                int itemContentColor = Color.parseColor(color);
                text.setTextColor(itemContentColor);
            }
            else
            {
                applyItemDateColor(text);
            }
        }
    }
    
    /**
     * Apply the dynamic theme's layout of title menu background.
     * @param assis view to apply the theme to
     */
    public static void applyTilteMenuBackground(View assis)
    {
        // Any view type is accepted; its existing background is replaced by the themed title menu
        // drawable.
        if (assis != null)
        {
            assis.setBackgroundDrawable(mThemeResources.getDrawable(R.drawable.title_menu_bg_df));
        }
    }
    
    /**
     * Apply the dynamic theme's layout of sms list view.
     * @param assis view to apply the theme to
     */
    public static void applyListView(View assis)
    {
        // Only ListView and its subclasses are styled; any other view is ignored.
        if (assis != null && assis instanceof ListView)
        {
            ListView listView = (ListView) assis;
            listView.setBackgroundDrawable(mThemeResources.getDrawable(android.R.color.transparent));
            // A cache color hint of 0 tells ListView not to assume a solid background while
            // scrolling, which suits the transparent background set just above.
            listView.setCacheColorHint(0);
            listView.setSelector(mThemeResources.getDrawable(R.drawable.list_selector_df));
            listView.setDividerHeight(CommonLib.getPixByDip(1.5f));
            listView.setDivider(mThemeResources.getDrawable(R.drawable.list_divider_df));
            // ExpandableListView draws a separate divider between child rows, so it gets the same
            // themed divider as the group rows.
            if ( assis instanceof ExpandableListView)
            {
                ((ExpandableListView)assis).setChildDivider(mThemeResources.getDrawable(R.drawable.list_divider_df));
            }
        }
    }
    
    /**
     * Apply the dynamic theme's layout of custom manager list view.
     * @param assis view to apply the theme to
     */
    public static void applyCustomManageListView(View assis)
    {
        // Differs from applyListView only in its divider, which comes from the app's own resources
        // instead of the theme resources.
        if (assis != null && assis instanceof ListView)
        {
            ListView listView = (ListView) assis;
            listView.setBackgroundDrawable(mThemeResources.getDrawable(android.R.color.transparent));
            listView.setCacheColorHint(0);
            listView.setSelector(mThemeResources.getDrawable(R.drawable.list_selector_df));
            // Loaded through mContext rather than mThemeResources, so this divider does not change
            // with the theme.
            final Drawable d = mContext.getResources().getDrawable(R.drawable.custom_background_divider);
            listView.setDivider(d);
            if ( assis instanceof ExpandableListView)
            {
                ((ExpandableListView)assis).setChildDivider(mThemeResources.getDrawable(R.drawable.list_divider_df));
            }
            // The height is set after setDivider because ListView.setDivider resets the divider
            // height to the drawable's intrinsic height.
            listView.setDividerHeight(CommonLib.getPixByDip(1.5f));
        }
    }
    
    /***
     * Apply the dynamic base delete theme's layout of sms list view.
     * @param assis view to apply the theme to
     */
    public static void applyBaseDeleteListView(View assis)
    {
        if (assis != null && assis instanceof ListView)
        {
            ListView listView = (ListView)assis;
            listView.setBackgroundDrawable(mThemeResources.getDrawable(android.R.color.transparent));
            // equalsIgnoreCase is called on the literals, so a null theme name throws nothing and
            // falls through to the final branch.
            String curTheme = ThemeUtils.getCurrentTheme(mContext);
            if ("theme_default".equalsIgnoreCase(curTheme))
            {
                // Only the default theme gets an opaque cache color hint. Every other theme name,
                // including null, gets 0.
                listView.setCacheColorHint(0xFFF6F6F6);
            }
            else if ("theme_black".equalsIgnoreCase(curTheme))
            {
                listView.setCacheColorHint(0);
            }
            else
            {
                listView.setCacheColorHint(0);
            }
            
            listView.setSelector(mThemeResources.getDrawable(R.drawable.list_selector_df));

            if (assis instanceof ExpandableListView)
            {
                ((ExpandableListView)assis).setChildDivider(mThemeResources.getDrawable(R.drawable.list_divider_df));
            }
            listView.setDividerHeight(CommonLib.getPixByDip(1.5f));
            
            // When a valid divider color is set, the themed divider drawable is tinted with it
            // through CommonLib.getColorFiltDrawable; otherwise the untinted themed divider is
            // used.
            String color = CustomUIManager.getListInstance().getString("list_view_divider_color");
            if (CustomUIConfig.isValidValue(color))
            {
                int colorValue = Color.parseColor(color);
                Drawable drawable = mThemeResources.getDrawable(R.drawable.list_divider_df);
                
                Drawable filteredDrawable = CommonLib.getColorFiltDrawable(drawable, colorValue);
                listView.setDivider(filteredDrawable);
            }
            else
            {
                listView.setDivider(mThemeResources.getDrawable(R.drawable.list_divider_df));
            }
        }
    }

    /**
     * The type argument selects which custom UI config supplies the background settings.
     */
    public static void applyCustomUIViewBg(View assis, int type)
    {
        if (assis != null)
        {
            CustomUIConfig config = CustomUIManager.getCustomConfigInstance(type);
            // When is_image_bg is true, only an image background is considered; bg_color is read
            // only when it is false.
            boolean bg = config.getBoolean("is_image_bg");
            if (bg)
            {
                // Any orientation other than landscape, such as portrait or undefined, uses the
                // portrait drawable.
                int orientation = assis.getResources().getConfiguration().orientation;
                if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                {
                    // A missing drawable for the current orientation leaves the view's existing
                    // background in place; the other orientation's drawable is not used as a
                    // fallback.
                    if (config.mLandBgDrawale != null)
                    {
                        assis.setBackgroundDrawable(config.mLandBgDrawale);
                    }
                }
                else
                {
                    if (config.mPortBgDrawale != null)
                    {
                        assis.setBackgroundDrawable(config.mPortBgDrawale);
                    }
                }
            }
            else
            {
                String color = config.getString("bg_color");
                // With no valid bg_color, the background is left unchanged instead of being reset
                // to a theme drawable.
                if (CustomUIConfig.isValidValue(color))
                {
                    int colorValue = Color.parseColor(color);
                    assis.setBackgroundColor(colorValue);
                }
            }
        }
    }
    
    /**
     * Apply the dynamic theme's layout of folder list view.
     * @param assis view to apply the theme to
     */
    public static void applyFolderListView(View assis)
    {
        // Same styling as applyListView, but without the ExpandableListView child-divider step.
        if (assis != null && assis instanceof ListView)
        {
            ListView listView = (ListView) assis;
            listView.setBackgroundDrawable(mThemeResources.getDrawable(android.R.color.transparent));
            listView.setCacheColorHint(0);
            listView.setSelector(mThemeResources.getDrawable(R.drawable.list_selector_df));
            listView.setDividerHeight(CommonLib.getPixByDip(1.5f));
            listView.setDivider(mThemeResources.getDrawable(R.drawable.list_divider_df));
        }
    }
    
    /**
     * Apply the dynamic theme's layout of sms window background.
     * @param assis view to apply the theme to
     */
    public static void applyWindowViewBackground(View assis)
    {
        if (assis != null)
        {
            assis.setBackgroundDrawable(mThemeResources.getDrawable(R.drawable.background_df));
        }
    }
    
    /**
     * Apply the dynamic theme's layout of title's background.
     * @param assis view to apply the theme to
     */
    public static void applyTitleBackground(View assis)
    {
        if (assis != null)
        {
            assis.setBackgroundDrawable(mThemeResources.getDrawable(R.drawable.titlebar_background_df));
        }
    }
    
    /**
     * Apply the dynamic theme's layout of sms unread icon.
     * @param assis view to apply the theme to
     */
    public static void applyUnreadIcon(View assis)
    {
        // Only ImageView and its subclasses get the icon; for any other view the call does
        // nothing.
        if (assis != null && assis instanceof ImageView)
        {
            ((ImageView) assis).setImageDrawable(mThemeResources.getDrawable(R.drawable.ic_unread_df));
        }
    }
    
    /**
     * Apply the dynamic theme's layout of sms is readed background.
     * @param assis view to apply the theme to
     */
    public static void applyReadBackground(View assis)
    {
        if (assis != null)
        {
            assis.setBackgroundDrawable(mThemeResources.getDrawable(R.drawable.read_bg_df));
        }
    }
    
    /**
     * Apply the dynamic theme's layout of sms is unread background.
     * @param assis view to apply the theme to
     */
    public static void applyUnReadBackground(View assis)
    {
        if (assis != null)
        {
            assis.setBackgroundDrawable(mThemeResources.getDrawable(R.drawable.unread_bg_df));
        }
    }
    
    /**
     * Apply the dynamic theme's layout of sms failed icon.
     * @param assis view to apply the theme to
     */
    public static void applyFailedIcon(View assis)
    {
        if (assis != null && assis instanceof ImageView)
        {
            ((ImageView) assis).setImageDrawable(mThemeResources.getDrawable(R.drawable.ic_list_alert_sms_failed_df));
        }
    }
    
    /**
     * Apply the dynamic theme's layout of sms sending icon.
     * @param assis view to apply the theme to
     */
    public static void applySendingIcon(View assis)
    {
        // The image is looked up with an anim resource id through the same getDrawable call used
        // for the plain icons.
        if (assis != null && assis instanceof ImageView)
        {
            ((ImageView) assis).setImageDrawable(mThemeResources.getDrawable(R.anim.sending));
        }
    }
    
    /**
     * Apply the dynamic theme's layout of Mms type icon.
     * @param assis view to apply the theme to
     */
    public static void applyMmsIcon(View assis)
    {
        if (assis != null && assis instanceof ImageView)
        {
            ((ImageView) assis).setImageDrawable(mThemeResources.getDrawable(R.drawable.icon_mms_df));
        }
    }
    
    /**
     * Apply the dynamic theme's layout of Draft type icon.
     * @param assis view to apply the theme to
     */
    public static void applyDraftIcon(View assis)
    {
        if (assis != null && assis instanceof ImageView)
        {
            ((ImageView) assis).setImageDrawable(mThemeResources.getDrawable(R.drawable.ic_draft_df));
        }
    }
    
    /**
     * Apply the dynamic theme's layout of button.
     * @param assis view to apply the theme to
     */
    public static void applyButton(View assis)
    {
        // Button is checked first; ImageButton is not a Button subclass, so it takes the second
        // branch and gets only the background. Any other view is left unchanged.
        if (assis != null)
        {
            if (assis instanceof Button)
            {
                assis.setBackgroundDrawable(mThemeResources.getDrawable(R.drawable.footer_button_df));
                ((Button)assis).setTextColor(mThemeResources.getColorStateList(R.color.button));
            }
            else if (assis instanceof ImageButton)
            {
                assis.setBackgroundDrawable(mThemeResources.getDrawable(R.drawable.footer_button_df));
            }
        }
    }

    /***
     * Apply the dynamic theme's layout of popup button.
     * @param assis view to apply the theme to
     */
    public static void applyPopupButton(View assis)
    {
        if (assis != null && assis instanceof Button)
        {
            // Unlike applyButton, the popup button text gets one plain color instead of a color
            // state list.
            assis.setBackgroundDrawable(mThemeResources.getDrawable(R.drawable.popup_button_df));
            ((Button)assis).setTextColor(mThemeResources.getColor(R.color.popup_button_text_color_df));
        }
    }    
    
    /**
     * Apply the dynamic theme's layout of BottomPanel.
     * @param assis view to apply the theme to
     */
    public static void applyBottomPanel(View assis)
    {
        if (assis != null)
        {
            assis.setBackgroundDrawable(mThemeResources.getDrawable(R.drawable.bottom_panel_background_df));
        }
    }
    
    /**
     * Apply the dynamic theme's layout of TopPanel.
     * @param assis view to apply the theme to
     */
    public static void applyTopPanel(View assis)
    {
        if (assis != null)
        {
            assis.setBackgroundDrawable(mThemeResources.getDrawable(R.drawable.top_panel_background_df));
        }
    }
    
    /**
     * Apply the dynamic theme's layout of text editor background.
     * @param assis view to apply the theme to
     */
    public static void applyTextEditor(View assis)
    {
        if (assis != null)
        {
            assis.setBackgroundDrawable(mThemeResources.getDrawable(R.drawable.edit_text_bg_df));
        }
    }
    
    /**
     * Apply the dynamic theme's layout of sms content divider.
     * @param assis view to apply the theme to, must not be null
     */
    public static void applySmsContentDivider(View assis)
    {
        // Unlike the other background setters, there is no null guard here, so passing null throws
        // NullPointerException.
        assis.setBackgroundDrawable(mThemeResources.getDrawable(R.drawable.sms_split_lines_df));
    }
    
    /**
     * Looks the drawable up again on every call instead of keeping one shared instance.
     */
    public static Drawable getDefaultContactImage() 
    {
        return mThemeResources.getDrawable(R.drawable.ic_contact_picture_df);
    }
    public static Drawable getEmptyDraftDefaultContactImage() 
    {
        return mThemeResources.getDrawable(R.drawable.ic_contact_exist_df);
    }
    
    /**
     * Lock object used only by getExistContactImage.
     */
    private static final Object sExistObject = new Object();
    
    /**
     * Returns the contact's avatar when getAvatar yields one, and otherwise the themed
     * existing-contact placeholder. The avatar is fetched before the lock is taken; only the null
     * check and the fallback run inside it.
     */
    private static Drawable getExistContactImage(Contact contact)
    {
        Drawable drawable = null;
        drawable = contact.getAvatar(mContext, null);
        synchronized (sExistObject)
        {
            if (drawable == null)
            {
                drawable = mThemeResources.getDrawable(R.drawable.ic_contact_exist_df);
            }
        }
        
        return drawable;
    }
    
    /**
     * The themed group picture, used whenever a list holds more than one contact.
     */
    private static Drawable getMultiContactImage()
    {
        return mThemeResources.getDrawable(R.drawable.ic_contact_group_df);
    }
    
    /**
     * Does nothing when either argument is null. Otherwise it picks the image by list size, then
     * always sets the same background, scale type and padding.
     */
    public static void applyContactImage(ImageView assis, ContactList list)
    {
        if (assis != null && list != null)
        {
            // Example: a list with one contact stored in the database shows that contact's avatar,
            // a list with one unsaved contact shows the default picture, an empty list shows the
            // empty-draft picture, and three contacts show the group picture.
            if (list.size() == 1)
            {
                if (list.get(0).existsInDatabase())
                {
                    assis.setImageDrawable(getExistContactImage(list.get(0)));
                }
                else
                {
                    assis.setImageDrawable(getDefaultContactImage());
                }
            }
            else if (list.size() < 1)
            {
                assis.setImageDrawable(getEmptyDraftDefaultContactImage());
            }
            else
            {
                assis.setImageDrawable(getMultiContactImage());
            }
            // These settings are applied after whichever image was chosen, so every branch gets
            // the same frame and padding.
            assis.setBackgroundDrawable(mThemeResources.getDrawable(R.drawable.avatar_bg_df));
            assis.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // The padding comes from CommonLib.getPixByDip(1.0f) and is applied equally on all
            // four sides.
            int padding = CommonLib.getPixByDip(1.0f);
            assis.setPadding(padding, padding, padding, padding);
        }
    }
    
    /**
     * Always shows the default contact picture, whatever the contact; it uses the same frame,
     * scale type and padding as applyContactImage.
     */
    public static void applyDefaultContactImage(ImageView assis)
    {
        if (assis != null)
        {
            assis.setImageDrawable(getDefaultContactImage());
            assis.setBackgroundDrawable(mThemeResources.getDrawable(R.drawable.avatar_bg_df));
            assis.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            int padding = CommonLib.getPixByDip(1.0f);
            assis.setPadding(padding, padding, padding, padding);
        }
    } 
    
    /**
     * Takes no contacts and always shows the existing-contact picture. Both images come from the
     * app's own resources through mContext, so they do not follow the theme resources.
     */
    public static void applyPopupContactImage(ImageView assis)
    {
        if (assis != null)
        {
            assis.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_contact_exist_df));
            assis.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.avatar_bg_df));
            assis.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            int padding = CommonLib.getPixByDip(1.0f);
            assis.setPadding(padding, padding, padding, padding);
        }
    }
    
    public static void applyPopupDefaultContactImage(ImageView assis, ContactList list)
    {
        if (assis != null)
        {
            // A null or empty list returns without touching the view at all, not even its
            // background or padding, unlike applyContactImage.
            if (list != null && list.size() >= 1)
            {
                if (list.size() == 1)
                {
                    if (list.get(0).existsInDatabase())
                    {
                        // For a contact in the database, the avatar comes from the shared popup
                        // field; otherwise the picture is set straight from the app's resource id.
                        assis.setImageDrawable(getPopupExistContactImage(list.get(0)));
                    }
                    else
                    {
                        assis.setImageResource(R.drawable.ic_contact_exist_df);
                    }
                }
                else
                {
                    // Several contacts show the themed group picture, the only image in this
                    // method taken from the theme resources.
                    assis.setImageDrawable(getMultiContactImage());
                }
                
                // setBackgroundResource loads from the app's own resources, so the popup frame
                // does not follow the theme.
                assis.setBackgroundResource(R.drawable.avatar_bg_df);
                assis.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                int padding = CommonLib.getPixByDip(1.0f);
                assis.setPadding(padding, padding, padding, padding);
            }
        }
    }  
    
    /**
     * Guards writes to sPopupExistContactImage.
     */
    private static final Object sPopupExistObject = new Object();
    
    /**
     * Holds the most recent popup avatar; each call to getPopupExistContactImage overwrites it.
     */
    private static Drawable sPopupExistContactImage;
    
    /**
     * Stores the contact's avatar, or the app-resource existing-contact picture when getAvatar
     * yields null, in the shared field and then returns that field.
     */
    private static Drawable getPopupExistContactImage(Contact contact)
    {
        synchronized (sPopupExistObject)
        {
            sPopupExistContactImage = contact.getAvatar(mContext, null);
            if (sPopupExistContactImage == null)
            {
                sPopupExistContactImage = mContext.getResources().getDrawable(R.drawable.ic_contact_exist_df);
            }
        }
        
        return sPopupExistContactImage;
    }
    
    /**
     * Returns true whenever the view is non-null, even when no valid avatar size is configured or
     * resizing fails; it returns false only for a null view.
     */
    public static boolean applyCustomContactImage(ImageView assis, int type)
    {
        boolean ret = false;
        if (assis != null)
        {
            setImageViewSize(assis, type);
            ret = true;
        }
        
        return ret;
    }
    
    /**
     * left selects the received-message bubble drawable and colors; otherwise the sent-message
     * ones are used.
     */
    public static void applyBubbleBg(View assis, boolean left)
    {
        if (assis != null)
        {
            if (left)
            {
                String color = CustomUIConvConfig.getInstance().getString("bubble_list_view_received_subject_background_color");
                if (CustomUIConfig.isValidValue(color))
                {
                    Drawable drawable = mThemeResources.getDrawable(R.drawable.chat_bubble_left_df);
                    // The received background color tints the themed left bubble through
                    // CommonLib.getColorFiltDrawable; without a valid color the bubble is shown
                    // untinted.
                    drawable = CommonLib.getColorFiltDrawable(drawable, Color.parseColor(color));
                    assis.setBackgroundDrawable(drawable);
                }
                else
                {
                    assis.setBackgroundDrawable(mThemeResources.getDrawable(R.drawable.chat_bubble_left_df));
                }
            }
            else
            {
                String color = CustomUIConvConfig.getInstance().getString("bubble_list_view_sent_subject_background_color");
                if (CustomUIConfig.isValidValue(color))
                {
                    Drawable drawable = mThemeResources.getDrawable(R.drawable.chat_bubble_right_df);
                    drawable = CommonLib.getColorFiltDrawable(drawable, Color.parseColor(color));
                    assis.setBackgroundDrawable(drawable);
                }
                else
                {
                    assis.setBackgroundDrawable(mThemeResources.getDrawable(R.drawable.chat_bubble_right_df));
                }
            }
        }
    }
    
    /**
     * Same color keys and tinting as applyBubbleBg, but it tints the chat_list drawables instead
     * of the chat_bubble ones, so both share one custom color per direction.
     */
    public static void applyListBubbleBg(View assis, boolean left)
    {
        if (assis != null)
        {
            if (left)
            {
                String color = CustomUIConvConfig.getInstance().getString("bubble_list_view_received_subject_background_color");
                if (CustomUIConfig.isValidValue(color))
                {
                    Drawable drawable = mThemeResources.getDrawable(R.drawable.chat_list_left_df);
                    drawable = CommonLib.getColorFiltDrawable(drawable, Color.parseColor(color));
                    assis.setBackgroundDrawable(drawable);
                }
                else
                {
                    assis.setBackgroundDrawable(mThemeResources.getDrawable(R.drawable.chat_list_left_df));
                }
            }
            else
            {
                String color = CustomUIConvConfig.getInstance().getString("bubble_list_view_sent_subject_background_color");
                if (CustomUIConfig.isValidValue(color))
                {
                    Drawable drawable = mThemeResources.getDrawable(R.drawable.chat_list_right_df);
                    drawable = CommonLib.getColorFiltDrawable(drawable, Color.parseColor(color));
                    assis.setBackgroundDrawable(drawable);
                }
                else
                {
                    assis.setBackgroundDrawable(mThemeResources.getDrawable(R.drawable.chat_list_right_df));
                }
            }
        }
    }
    
    public static void applyBubbleDateText(TextView date)
    {
        if (date != null)
        {
            // The bubble size is stored as a float, like the sizes in the list and message configs,
            // and it is applied as raw pixels.
            float fontSize = CustomUIManager.getBubbleListInstance().getFloat("bubble_list_view_date_font_size");
            String isname = CustomUIManager.getBubbleListInstance().getString("bubble_list_view_date_font_collection");
            String family = CustomUIManager.getBubbleListInstance().getString("bubble_list_view_date_font_family");
            int type = CustomUIManager.getBubbleListInstance().getInt("bubble_list_view_date_font_type");
            String color = CustomUIManager.getBubbleListInstance().getString("bubble_list_view_date_font_color");
            
            // As with the other sizes, the check sees the truncated int while the full float is
            // applied.
            if (CustomUIConfig.isValidValue((int)fontSize))
            {
                date.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            }
            
            if (CustomUIConfig.isValidValue(isname) && CustomUIConfig.isValidValue(family))
            {
                date.setTypeface(MessageUtils.getTypeface(date.getContext(), isname, family));
            }
            
            if (CustomUIConfig.isValidValue(type))
            {
                date.setTypeface(date.getTypeface(), type);
            }
            
            if (CustomUIConfig.isValidValue(color))
            {
                int itemContentColor = Color.parseColor(color);
                date.setTextColor(itemContentColor);
            }
            else
            {
                // Without a valid custom color, the date uses the theme's bubble comment color.
                date.setTextColor(mThemeResources.getColor(R.color.bubble_text_comment));
            }

        }
    }
    
    /**
     * left picks the received-message keys and the right branch the sent-message keys; each
     * setting is applied only when valid, in the same order as the other custom text methods.
     */
    public static void applyBubbleText(TextView body, boolean left)
    {
        if (body != null)
        {
            if (left)
            {
                float fontSize = CustomUIManager.getBubbleListInstance().getFloat("bubble_list_view_received_subject_font_size");
                String isname = CustomUIManager.getBubbleListInstance().getString(
                        "bubble_list_view_received_subject_font_collection");
                String family = CustomUIManager.getBubbleListInstance().getString(
                        "bubble_list_view_received_subject_font_family");
                int type = CustomUIManager.getBubbleListInstance().getInt("bubble_list_view_received_subject_font_type");
                String color = CustomUIManager.getBubbleListInstance().getString("bubble_list_view_received_subject_font_color");
                if (CustomUIConfig.isValidValue((int)fontSize))
                {
                    body.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                }
                
                if (CustomUIConfig.isValidValue(isname) && CustomUIConfig.isValidValue(family))
                {
                    body.setTypeface(MessageUtils.getTypeface(body.getContext(), isname, family));
                }
                
                if (CustomUIConfig.isValidValue(type))
                {
                    body.setTypeface(body.getTypeface(), type);
                }
                
                if (CustomUIConfig.isValidValue(color))
                {
                    int itemContentColor = Color.parseColor(color);
                    body.setTextColor(itemContentColor);
                }
                else
                {
                    // Passing null for date and contact means only the body color is set by the
                    // helper.
                    applyBubbleTextColor(body, null, null, true);
                }
            }
            else
            {
                float fontSize = CustomUIManager.getBubbleListInstance().getFloat("bubble_list_view_sent_subject_font_size");
                String isname = CustomUIManager.getBubbleListInstance().getString("bubble_list_view_sent_subject_font_collection");
                String family = CustomUIManager.getBubbleListInstance().getString("bubble_list_view_sent_subject_font_family");
                int type = CustomUIManager.getBubbleListInstance().getInt("bubble_list_view_sent_subject_font_type");
                String color = CustomUIManager.getBubbleListInstance().getString("bubble_list_view_sent_subject_font_color");
                if (CustomUIConfig.isValidValue((int)fontSize))
                {
                    body.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                }
                
                if (CustomUIConfig.isValidValue(isname) && CustomUIConfig.isValidValue(family))
                {
                    body.setTypeface(MessageUtils.getTypeface(body.getContext(), isname, family));
                }
                
                if (CustomUIConfig.isValidValue(type))
                {
                    body.setTypeface(body.getTypeface(), type);
                }
                
                if (CustomUIConfig.isValidValue(color))
                {
                    int itemContentColor = Color.parseColor(color);
                    body.setTextColor(itemContentColor);
                }
                else
                {
                    // Falls back to the right-side bubble text color for sent messages.
                    applyBubbleTextColor(body, null, null, false);
                }
            }
        }
    }
    
    /**
     * Colors each non-null view independently: the body by side, and the date and contact both
     * with the bubble comment color. Null views are skipped, so callers may pass only the views
     * they have.
     */
    private static void applyBubbleTextColor(TextView body, TextView date, TextView contact, boolean left)
    {
        if (body != null)
        {
            if (left)
            {
                body.setTextColor(mThemeResources.getColor(R.color.bubble_left_text));
            }
            else
            {
                body.setTextColor(mThemeResources.getColor(R.color.bubble_right_text));
            }
        }

        if (date != null)
        {
            date.setTextColor(mThemeResources.getColor(R.color.bubble_text_comment));
        }

        if (contact != null)
        {
            contact.setTextColor(mThemeResources.getColor(R.color.bubble_text_comment));
        }
    }
    
    /**
     * The type argument selects the custom config whose avatar_size is read; an invalid size
     * leaves the view's layout params unchanged.
     */
    private static void setImageViewSize(ImageView view, int type)
    {
        int avatarSize = CustomUIManager.getCustomConfigInstance(type).getInt("avatar_size");
        if (CustomUIConfig.isValidValue(avatarSize))
        {
            // Any exception from building or setting the layout params is caught and ignored, so
            // the view keeps its previous size and the caller still gets true from
            // applyCustomContactImage.
            try
            {
                RelativeLayout.LayoutParams params = MessageUtils.getAvatarLayoutParams(avatarSize, view);
                view.setLayoutParams(params);
            }
            catch (Exception e)
            {
            }
        }
    }
    
    /***
     * Apply the dynamic theme's layout of popup top panel.
     * @param assis view to apply the theme to
     */
    public static void applyPopupTopPanel(View assis)
    {
        // Any view type is accepted; the popup's top, middle and bottom areas each get their own
        // themed background drawable.
        if (assis != null)
        {
            assis.setBackgroundDrawable(mThemeResources.getDrawable(R.drawable.popup_upper_bg_df));
        }
    }  
    /***
     * Apply the dynamic theme's layout of popup bottom panel.
     * @param assis view to apply the theme to
     */
    public static void applyPopupBottomPanel(View assis)
    {
        if (assis != null)
        {
            assis.setBackgroundDrawable(mThemeResources.getDrawable(R.drawable.popup_bottom_bg_df));
        }
    }  
    /***
     * Apply the dynamic theme's layout of popup content view.
     * @param assis view to apply the theme to
     */
    public static void applyPopupContentView(View assis)
    {
        if (assis != null)
        {
            assis.setBackgroundDrawable(mThemeResources.getDrawable(R.drawable.popup_mid_bg_df));
        }
    }  
    /***
     * Apply the dynamic theme's layout of popup close button.
     * @param assis view to apply the theme to
     */
    public static void applyPopupCloseBtn(View assis)
    {
        // Only an ImageView gets the themed close icon; other views are left unchanged.
        if (assis != null && assis instanceof ImageView)
        {
            ((ImageView)assis).setImageDrawable(mThemeResources.getDrawable(R.drawable.popup_cancel_btn_df));
        }
    } 
    
    public static void applyPopupContentTextView(View assis)
    {
        if (assis != null && assis instanceof TextView)
        {
            ((TextView)assis).setTextColor(mThemeResources.getColor(R.color.popup_text_color_df));
        }
    }
    
    public static void applyPopupContactNameView(View assis)
    {
        if (assis != null && assis instanceof TextView)
        {
            ((TextView)assis).setTextColor(mThemeResources.getColor(R.color.popup_contact_name_text_color_df));
        }
    }
    
    /**
     * The contact number, message date and message count in the popup all use the same themed
     * upper-layout text color.
     */
    public static void applyPopupContactNumView(View assis)
    {
        if (assis != null && assis instanceof TextView)
        {
            ((TextView)assis).setTextColor(mThemeResources.getColor(R.color.popup_upper_layout_text_color_df));
        }
    }  
    
    public static void applyPopupMsgDateView(View assis)
    {
        if (assis != null && assis instanceof TextView)
        {
            ((TextView)assis).setTextColor(mThemeResources.getColor(R.color.popup_upper_layout_text_color_df));
        }
    }
    
    public static void applyPopupCountView(View assis)
    {
        if (assis != null && assis instanceof TextView)
        {
            ((TextView)assis).setTextColor(mThemeResources.getColor(R.color.popup_upper_layout_text_color_df));
        }
    }
}
