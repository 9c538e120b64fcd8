/*
 * Shows a header row from TitleRowData in a relative layout, with a logo image, a title and a
 * content text. GrabChildren finds the three views by id, and _UpdateRowFromDataSource fills them.
 */
package com.lanreza.kaman_reincarnated.rows;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.fragments.toolbox.heart.toolbox.RowPresenter;
import com.lanreza.kaman_reincarnated.rows.toolbox.KamanRelativeRow;

public class TitleRow extends KamanRelativeRow<TitleRowData> implements RowPresenter {

    private ImageView Logo = null ;
    private TextView Title = null ;
    private TextView  Content = null ;


    public TitleRow(Context context) {
        super(context);
    }

    public TitleRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void _UpdateRowFromDataSource() {
          // An IMG of -1 skips the image, so the logo keeps whatever the layout or earlier data
          // put there.
          if(DataSource.IMG != -1)
             this.Logo.setImageResource(DataSource.IMG);

          this.Title.setText(DataSource.Title);
          this.Content.setText(DataSource.Content);
    }

    @Override
    public void GrabChildren() {
           this.Logo    = (ImageView)findViewById(R.id.logo);
           this.Title   = (TextView)findViewById(R.id.infoLabel);
           this.Content = (TextView)findViewById(R.id.detileLabel);
    }
}
