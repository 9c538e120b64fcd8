/*
 * Holds the URL and key arrays for an image slider row laid out with row_imageslider, and defines
 * the hook that is fired when an image is tapped. FromHttpCell turns a server cell's image_urls,
 * and its image_url_keys when present, into string arrays, and uses the URLs as keys when no keys
 * are sent.
 */
package com.lanreza.kaman_reincarnated.rows;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.models.ahttpd.ModelHttpView;

public class ImageSliderRowData extends Row<ImageSliderRowData> {

    public String[] ImageURLs;
    public String[] ImageKeys;

    /**
     * Hook ids passed to fire; OnSliderImageTapped carries the value 1.
     */
    public enum Hooks
    {
        OnSliderImageTapped(1);

        private int value;

        Hooks(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }

    public ImageSliderRowData(int id, String[] urls, String[] keys) {
        super(id, R.layout.row_imageslider);
        ImageURLs = urls;
        ImageKeys = keys;
    }

    @Override
    public void ApplyUpdatesFromRowData(ImageSliderRowData sender) {
        // The URLs and keys are both copied from the sender.
        ImageURLs = sender.ImageURLs;
        ImageKeys = sender.ImageKeys;
    }

    public static ImageSliderRowData FromHttpCell(ModelHttpView.Cell cell) {
        if (!cell.Params.containsKey("image_urls"))
            return null;

        Object[] snap = (Object[]) cell.Params.get("image_urls");
        Object[] snapKeys = (Object[]) cell.Params.get("image_url_keys");

        if(snapKeys == null)
        {
            // Without explicit keys, each URL serves as its own key.
            snapKeys = snap;
        }

        // If image_urls is present but null, the result is null.
        if (snap != null) {

            String[] urlArray = new String[snap.length];
            String[] keysArray = new String[snapKeys.length];
            int index = 0;
            for (Object s : snap) {
                // Each element must be a String, or the cast throws ClassCastException.
                urlArray[index++] = (String) s;
            }

            index = 0;
            for (Object s : snapKeys) {
                keysArray[index++] = (String) s;
            }

            // Every slider row built from a server cell gets the same fixed id, -10001.
            ImageSliderRowData d = new ImageSliderRowData(-10001, urlArray, keysArray);

            if (cell.Params.containsKey("zorder"))
            {
                d.Order = (int) cell.Params.get("zorder");
            }

            return d;
        }

        return null;
    }
}
