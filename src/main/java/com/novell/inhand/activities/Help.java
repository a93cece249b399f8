/*
 * Shows a fixed HTML help page in a WebView below the app's top bar. onCreate installs the help
 * layout through tabView, sets the top bar title, and builds the page text with the inherited
 * APPLICATION_NAME in its first sentence. It then loads that text into the helpview WebView.
 * Nothing is read back or saved, so the screen holds no state beyond its views.
 */
package com.novell.inhand.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TableRow;
import android.widget.TextView;

import com.novell.inhand.NovellInHand;
import com.normevia.togo.R;

public class Help extends NovellInHand {
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        
        // setCurrentView must come before render so the help layout is the one rendered. Index 4
        // is the same tab index that FeedStatus, Filters and LocalizationSettings pass.
        tabView.setCurrentView(R.layout.help);
        setContentView(tabView.render(4));
        
        // Looked up only after setContentView, because findViewById searches the view installed
        // there.
        this.tabs = (TableRow) findViewById(tabBarViewId);
        

        // Set the title for the top bar
        TextView title_view = (TextView) findViewById(R.id.title);
        // The title view belongs to the rendered layout, so this text replaces whatever title the
        // layout holds.
        title_view.setText("Help");
        
        // Entities such as &quot; and &amp; are written as HTML escapes because the string is
        // parsed as HTML, not shown as plain text.
        String html = "<P>Welcome to the " + APPLICATION_NAME + " mobile app. This guide will assist\n" +
            "in navigating the app and familiarizing users with common features.</P>\n" +
            "<P><B>The Home list</B>&nbsp;appears on the Home landing page and\n" +
            "shows assets in reverse chronological order, always showing the\n" +
            "newest assets at the top of the page. This page appears by default\n" +
            "after login and can be accessed by clicking the &quot;Home&quot; menu\n" +
            "item in the bottom left hand corner of the app.</P>\n" +
            "<P><B>The Featured list</B>&nbsp;is a list of assets that Novell\n" +
            "considers most useful, informational or important. It can be accessed\n" +
            "by clicking the &quot;Featured&quot; button at the top of the &quot;Home&quot;\n" +
            "landing page.</P>\n" +
            "<P><B>The Browse button</B>&nbsp;appears in the bottom menu and\n" +
            "allows the user to browse by different variables. The user may browse\n" +
            "by Media Type, Focus Area and Source. Each of these sections contains\n" +
            "sub-options the user can select.</P>\n" +
            "<UL>\n" +
            "\t<LI><P>The Media Type browse feature allows users to refine asset\n" +
            "\tviews by podcasts, recordings, chalktalks, demos, documents,\n" +
            "\ttrainings or videos.</P>\n" +
            "\t<LI><P>The Focus Area browse feature allows users to refine asset\n" +
            "\tviews by three groups: Data Center, End-User Computing and Identity\n" +
            "\t&amp; Security.</P>\n" +
            "\t<LI><P>The Source browse feature allows users to refine asset views\n" +
            "\tby the asset source: Novell Sales Talk, Novell Open Audio, Novell in\n" +
            "\tHand, cloudchasers, Novell in the Know and Novell Insider</P>\n" +
            "</UL>\n" +
            "<P><B>Playlists</B>&nbsp;are used to generate lists that the user\n" +
            "plays online in the order they select. Users should find the assets\n" +
            "they like using the browse, home or featured lists by tapping the\n" +
            "tile of the asset they are interested in, then tap the &quot;+&quot;\n" +
            "icon on the asset info pane. This will drop the item into the\n" +
            "playlist and cause a badge to appear on the playlist button in the\n" +
            "bottom menu. This badging indicates the user has selected assets for\n" +
            "the playlist, but has not consumed the asset yet. As assets are\n" +
            "consumed the badging on the playlist button in the bottom menu will\n" +
            "decrease.</P>\n" +
            "<P><B>Downloads</B>&nbsp;are used to collect assets the user finds\n" +
            "most useful and store those in the device itself so they may be\n" +
            "accessed without loading times and while completely offline. Badging\n" +
            "on this button will function similarly to badging on playlists, when\n" +
            "a user selected an item to download, the item is downloaded and\n" +
            "badging appears on the button based on items not yet consumed. To\n" +
            "download an item the user must find the asset they are interested in,\n" +
            "tap the asset tile to open the asset info pane, then tap the download\n" +
            "button to drop the asset into the download pane.</P>\n" +
            "<P><B>The More section</B>&nbsp;is used to refine options across the\n" +
            "entire app. In the Settings field the user can refine how downloads\n" +
            "are processed, configure auto downloads and clear credentials.</P>\n" +
            "<P><B>Download options:</B></P>\n" +
            "<UL>\n" +
            "\t<LI><P>In Background: This option sets downloads to happen in the\n" +
            "\tbackground on the go.</P>\n" +
            "\t<LI><P>On Application Open: This option sets downloads to not\n" +
            "\tdownload until the application is closed and opened again, allowing\n" +
            "\tthe user to continue to browse the device without any bandwidth\n" +
            "\tissues.&nbsp;</P>\n" +
            "\t<LI><P>On Demand: This option downloads assets as they are selected.</P>\n" +
            "</UL>\n" +
            "<P><B>Configure Auto Downloads</B>&nbsp;option allows the user to set\n" +
            "up an auto download option based on any of the Media Type, Focus Area\n" +
            "or Source options. An option has been set in place to allow the user\n" +
            "to only download future items based on their selections, or download\n" +
            "all items including past items.</P>\n" +
            "<P><B>Clear Credentials</B>&nbsp;will clear out the users login\n" +
            "information and take the app back to the login screen where the user\n" +
            "can choose to login using Novell login info or login as a guest.</P>\n" +
            "<P><B>The Filters section</B>&nbsp;allows users to permanently assign\n" +
            "which Focus Areas, Media Types or Sources they do not wish to see. By\n" +
            "turning sections off and activating the filter the user will no\n" +
            "longer see sections they have disabled.</P>\n" +
            "<P><B>When playing audio</B>, the user will see a menu that slides up\n" +
            "from the bottom of the app. This is the audio player. The audio\n" +
            "controls are housed in the player allowing the user to manipulate\n" +
            "volume, play speed, start and stop of audio and skipping to different\n" +
            "sections of the audio.</P>\n" +
            "<P><B>When viewing Documents</B>&nbsp;the user will have the option\n" +
            "to pinch zoom and rotate to landscape for ease of viewing.</P>\n" +
            "<P><B>When viewing videos</B>&nbsp;the user may manipulate the volume\n" +
            "of the video, skip to different sections of the video, rotate to\n" +
            "landscape for ease of viewing, fast forward, rewind and skip back to\n" +
            "the beginning of the video.</P>\n" +
            "<P><B>The search tool</B>&nbsp;is used to search for specific assets\n" +
            "by name and description. The user should click the magnifying glass\n" +
            "in the top right hand corner of the app, and type in the search items\n" +
            "into the text field.</P>\n" +
            "<P STYLE=\"margin-bottom: 0in\"><BR>\n" +
            "</P>";
        
        // The help layout must contain a WebView with the helpview id, since the cast and the load
        // below depend on it.
        WebView webview_help = (WebView) findViewById(R.id.helpview);
        // Passing the text with the text/html MIME type makes the tags render as formatted
        // paragraphs, bold labels and bullet lists. The \n and \t characters inside the string are
        // plain whitespace to HTML and collapse to single spaces, so only the tags set the layout.
        // The page has no links or images, so no base URL is needed. The closing paragraph holds
        // only a line break, which adds a blank gap after the last section.
        webview_help.loadData(html, "text/html", "UTF-8");
    }
}
