/*
 * Lists one teacher as a row with the shaped full name, a shaped brief description and a count
 * badge. GrabChildren must run before _UpdateRowFromDataSource, which writes into the three child
 * views. It then passes white and TeachersRowSelColor to KamanResources.setStateBackground for the
 * row.
 */
package com.lanreza.kaman_reincarnated.rows;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.core.network.ArabicShaper;
import com.lanreza.kaman_reincarnated.core.KamanResources;
import com.lanreza.kaman_reincarnated.rows.toolbox.KamanLinearRow;
import com.lanreza.kaman_reincarnated.rows.toolbox.toolbox.KamanStyles;
import com.readystatesoftware.viewbadger.BadgeView;

public class TeacherRow extends KamanLinearRow<TeacherRowData> {

    protected  TextView  TitleView ;
    protected  TextView  SubTitleView;
    protected  BadgeView Badge ;

    public TeacherRow(Context context) {
        super(context);
    }

    public TeacherRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void _UpdateRowFromDataSource() {
          TitleView.setText(ArabicShaper.shape(DataSource.Teacher.getFullName()));
          SubTitleView.setText(ArabicShaper.shape(DataSource.Teacher.Teacher.BriefDesc));

          /* make the badge visible if necessary */
          if(DataSource.Teacher.Badge > 0)
          {
                // String.format here uses the default locale, so the badge digits follow the
                // device locale, unlike the Locale.UK keys in the other rows.
                this.Badge.setText(String.format("%d" , DataSource.Teacher.Badge));
                this.Badge.setTextColor(Color.WHITE);
                this.Badge.setBadgeBackgroundColor(Color.DKGRAY);
                this.Badge.setVisibility(View.VISIBLE);
          }
          else
          {
              // INVISIBLE keeps the badge's space in the layout, so rows line up with or without a
              // count.
              this.Badge.setVisibility(View.INVISIBLE);
          }

          /* apply selection styles */
          KamanResources.setStateBackground(this ,
                  Color.WHITE ,
                  KamanStyles.TeachersRowSelColor) ;
    }

    @Override
    public void GrabChildren() {
         this.TitleView =(TextView)findViewById(R.id.nc_teacher_row_title);
         this.SubTitleView =(TextView)findViewById(R.id.nc_teacher_row_subtitle);
         this.Badge = (BadgeView)findViewById(R.id.nc_teacher_row_badge);
    }
}
