/*
 * Empty subclass of AdFragment that adds no members or overrides.
 */
package app.download;

import com.mt.downloader.ui.main.AdFragment;

public class AdPageFragment extends AdFragment {

}
