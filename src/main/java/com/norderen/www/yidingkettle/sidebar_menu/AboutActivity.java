/*
 * Shows a fixed three-row about list in which each row pairs a label with an underlined blue
 * value, and opens that value when the row is tapped. The adapter builds each row by its position.
 * The click listener reads the value back out of the tapped row's right-hand TextView, so the text
 * the adapter writes is also the address or number the intent uses. Positions 0, 1 and 2 must mean
 * the same row in getView and in onItemClick.
 */
package com.norderen.www.yidingkettle.sidebar_menu;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norderen.www.yidingkettle.R;

public class AboutActivity  extends Activity {

    /**
     * Row count the adapter reports. getView and the click switch handle only positions 0 to 2, so
     * any row past that would keep the layout's default text and do nothing when tapped.
     */
    private final int LISTITEM_COUNT = 3;
    ListView aboutList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        // The back button in the title bar closes this screen.
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ((TextView)findViewById(R.id.tv_titlebar_text)).setText(R.string.str_sidebar_menuitem_aboutus);

        aboutList = (ListView) findViewById(R.id.list_about);
        aboutList.setAdapter(new ListAboutAdapter());

        aboutList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                switch (position) {

                    case 0: // 官方网站
                    {
                        Uri webUri = Uri.parse ("http://" + ((TextView)view.findViewById(R.id.textview_right)).getText().toString());
                        // A VIEW intent with an http URI hands the address to whichever app
                        // handles web links.
                        startActivity (new Intent ("android.intent.action.VIEW", webUri));
                        break;
                    }
                    case 1:
                    {
                        Uri FlagshipShopUri = Uri.parse ("http://" + ((TextView)view.findViewById(R.id.textview_right)).getText().toString());
                        startActivity (new Intent ("android.intent.action.VIEW", FlagshipShopUri));
                        break;
                    }
                    case 2:
                    {
                        // The number is read from the row the same way and given the tel: scheme.
                        // ACTION_CALL dials it directly instead of opening a dialer first.
                        Uri telUri = Uri.parse ("tel:" + ((TextView)view.findViewById(R.id.textview_right)).getText().toString());
                        startActivity (new Intent ("android.intent.action.CALL", telUri));
                        break;
                    }

                }
            }
        });

    }

    class ListAboutAdapter extends BaseAdapter {

        @Override
        public int getCount () {
            return LISTITEM_COUNT;
        }

        @Override
        public Object getItem (int position) {
            // No item objects back these rows; their content lives only in the views that getView
            // inflates.
            return null;
        }

        @Override
        public long getItemId (int position) {
            return position;
        }

        @Override
        public View getView (int position, View convertView, ViewGroup parent) {

            // Inflated without a parent and without reusing convertView, so every call builds a
            // fresh row that the switch below then fills.
            View view = LayoutInflater.from (AboutActivity.this).inflate (R.layout.activity_about_listitem, null);

            switch(position) {

                case 0: // 官方网站
                {
                    ((TextView)view.findViewById(R.id.textview_left)).setText(getResources().getString(R.string.str_activity_official_website));

                    // Html.fromHtml turns the markup into a Spanned, so the value shows underlined
                    // and blue like a link. The click handler uses only its plain text.
                    String htmlText1 = "<u><font color=\"blue\">www.official-site.example</font></u>";
                    Spanned char_str1 = Html.fromHtml(htmlText1);
                    ((TextView)view.findViewById(R.id.textview_right)).setText(char_str1);
                    break;
                }
                case 1: // 官方网店
                {
                    ((TextView)view.findViewById(R.id.textview_left)).setText(getResources().getString(R.string.str_activity_official_shop));

                    String htmlText2 = "<u><font color=\"blue\">flagship-shop.example</font></u>";
                    Spanned char_str2 = Html.fromHtml(htmlText2);
                    ((TextView)view.findViewById(R.id.textview_right)).setText(char_str2);
                    break;
                }
                case 2:
                {
                    ((TextView)view.findViewById(R.id.textview_left)).setText(getResources().getString(R.string.str_activity_contact_number));

                    String htmlText3 = "<u><font color=\"blue\">0000-00-00000000</font></u>";
                    Spanned char_str3 = Html.fromHtml(htmlText3);
                    ((TextView)view.findViewById(R.id.textview_right)).setText(char_str3);
                    break;
                }

            }

            return view;
        }
    }

}
