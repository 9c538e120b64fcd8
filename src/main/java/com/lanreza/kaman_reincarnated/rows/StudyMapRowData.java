/*
 * Holds what a StudyMapRow shows: the source model, the title and abstract already passed through
 * ArabicShaper, the style color, the first and last position flags, ownership, a listener and
 * whether the bookmark is hidden. Every constructor keys the row by the model's ID and uses the
 * row_studymap layout. FromHttpCell builds an instance from a cell's parameter map.
 * findDownloadDataIfExists copies any known download state into the model and refreshes the bound
 * view if one exists.
 */
package com.lanreza.kaman_reincarnated.rows;

import android.graphics.Color;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.core.events.DownloadState;
import com.lanreza.kaman_reincarnated.core.network.ArabicShaper;
import com.lanreza.kaman_reincarnated.download.DownloadManager;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.Row;
import com.lanreza.kaman_reincarnated.models.ModelDownload;
import com.lanreza.kaman_reincarnated.models.ModelStudyMap;
import com.lanreza.kaman_reincarnated.models.ahttpd.ModelHttpView;

import java.util.HashMap;

public class StudyMapRowData extends Row<StudyMapRowData> {
    public String Title;
    public String Abstract;
    public ModelStudyMap SourceModel;
    public boolean isFirstRow;
    public boolean isLastRow;
    public boolean isOwned;
    public int StyleColor;
    public StudyMapRow.StudyMapRowListener Listener;
    /**
     * Defaults to false. Only the second constructor and FromHttpCell change it.
     */
    public boolean HideBookMarking = false;


    public StudyMapRowData(ModelStudyMap sourceModel, int styleColor, boolean isFirst, boolean isLast, boolean isOwned,StudyMapRow.StudyMapRowListener listener)
    {
        super(sourceModel.ID, R.layout.row_studymap);
        this.SourceModel = sourceModel;
        this.isFirstRow = isFirst;
        this.isLastRow = isLast;
        this.isOwned = isOwned;
        Listener = listener;
        StyleColor = styleColor;
        // The text is stored already shaped, so the row displays it without further processing.
        Title = ArabicShaper.shape(SourceModel.Title);
        Abstract = ArabicShaper.shape(SourceModel.Abstract);
    }

    public StudyMapRowData(ModelStudyMap sourceModel, int styleColor, boolean isFirst, boolean isLast, boolean isOwned,boolean hideBookMarking,StudyMapRow.StudyMapRowListener listener)
    {
        super(sourceModel.ID, R.layout.row_studymap);
        this.SourceModel = sourceModel;
        this.isFirstRow = isFirst;
        this.isLastRow = isLast;
        this.isOwned = isOwned;
        Listener = listener;
        StyleColor = styleColor;
        Title = ArabicShaper.shape(SourceModel.Title);
        Abstract = ArabicShaper.shape(SourceModel.Abstract);
        HideBookMarking = hideBookMarking;
    }

    public StudyMapRowData(ModelStudyMap sourceModel, String overrideTitle, int styleColor, boolean isFirst, boolean isLast, boolean isOwned,StudyMapRow.StudyMapRowListener listener)
    {
        super(sourceModel.ID, R.layout.row_studymap);
        this.SourceModel = sourceModel;
        this.isFirstRow = isFirst;
        this.isLastRow = isLast;
        this.isOwned = isOwned;
        Listener = listener;
        StyleColor = styleColor;
        // The override text is added in parentheses: title "Algebra" with override "Part 2" gives
        // "Algebra (Part 2)". A null override keeps the plain title.
        if(overrideTitle != null)
            Title = ArabicShaper.shape(String.format("%s (%s)",SourceModel.Title,overrideTitle));
        else
            Title = ArabicShaper.shape(SourceModel.Title);
        Abstract = ArabicShaper.shape(SourceModel.Abstract);

    }

    /**
     * Left empty, so new row data for the same row copies nothing across.
     */
    @Override
    public void ApplyUpdatesFromRowData(StudyMapRowData newData) {

    }

    public static StudyMapRowData FromHttpCell(ModelHttpView.Cell cell) {
        // If any of the five required keys is missing, the cell produces no row.
        if(!cell.Params.containsKey("studymap")
                || !cell.Params.containsKey("isFirstRow")
                || !cell.Params.containsKey("isLastRow")
                || !cell.Params.containsKey("owned")
                || !cell.Params.containsKey("color")
                )
            return null;
        // The color is stored without its '#': "FF8800" becomes "#FF8800". Color.parseColor throws
        // IllegalArgumentException on text it cannot parse.
        int color = Color.parseColor("#" + cell.Params.get("color"));
        // The casts here and below expect Boolean values; any other type throws
        // ClassCastException.
        boolean owned = (boolean)cell.Params.get("owned");
        HashMap<String,Object> sMaps = (HashMap<String, Object>) cell.Params.get("studymap");
        if(sMaps != null) {
            ModelStudyMap firstMap = ModelStudyMap.CreateFromHashMap(sMaps);
            // Ownership is written to both the model and the row data.
            firstMap.isOwned = owned;
            StudyMapRowData d = new StudyMapRowData(firstMap,
                    color,
                    (boolean) cell.Params.get("isFirstRow"),
                    (boolean) cell.Params.get("isLastRow"),
                    owned,
                    null);
            d.findDownloadDataIfExists();
            // Rows built from HTTP cells always hide the bookmark and have no listener.
            d.HideBookMarking = true;
            // The optional zorder must be an Integer, or the cast throws.
            if(cell.Params.containsKey("zorder"))
                d.Order = (Integer)cell.Params.get("zorder");
            return d;
        }
        return null;
    }

    /**
     * Whenever the lookup answers, the result goes into SourceModel, and the view is refreshed
     * only if one is currently bound. The method returns this so it can be chained.
     */
    public StudyMapRowData findDownloadDataIfExists() {
        DownloadManager.getInstance().lookupDownload(SourceModel.ID, new DownloadManager.DownloadLookupListener() {
            @Override
            public void onDownloadFound(ModelDownload foundDownload) {
                SourceModel.DownloadStatus = foundDownload.Status;
                SourceModel.LocalPath = foundDownload.LocalPath;
                if(isPresenterViewAvailable())
                    getPresenterView().UpdateRowFromDataSource();
            }

            @Override
            public void onDownloadNotFound() {
                // Clearing both fields keeps a stale status or path from surviving when no
                // download is known.
                SourceModel.DownloadStatus = DownloadState.None.getValue();
                SourceModel.LocalPath = null;
                if(isPresenterViewAvailable())
                    getPresenterView().UpdateRowFromDataSource();
            }
        });
        return this;
    }
}
