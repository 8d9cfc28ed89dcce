/*
 * Shows a single-choice list of items passed in by the caller and returns the tapped position.
 * onCreate reads the items, selected position, channel, title and optional tips from the extras,
 * then attaches the adapter, which checks the row at the selected position. A tap records the
 * position, sets the result with the position and the unchanged channel, and finishes. The back
 * button finishes without setting a result.
 */
package com.velvalia.app02hd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.atomslabs.sighthd.R;

public class ActivityFunctionItems extends Activity {
  private Context context = null;
  private String[] functionItems;
  private int selectedIndex;
  /**
   * Not used for display; it is passed back untouched with the result.
   */
  private int channel;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    context = this;
    setContentView( R.layout.advancedsetting_items_listview );

    TextView titleText = findViewById(R.id.actionBarTitle);
    TextView tipsContent = findViewById(R.id.txvTips);

    findViewById(R.id.actionBarBtnBack).setOnClickListener( backClickListener );
    ListView listView = this.findViewById(R.id.lvContent);
    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

    Bundle bundle = getIntent().getExtras();
    functionItems = bundle.getStringArray("FunctionItems");
    selectedIndex = bundle.getInt("SelectedItem");
    channel = bundle.getInt("channel");
    String title = bundle.getString("title");
    String tips = bundle.getString("tips");


    if (titleText != null) {
      titleText.setText(title);
    }

    // The tips panel is shown only when tips exist and the list has two or three items.
    if (tips != null && functionItems != null && (functionItems.length == 3 || functionItems.length == 2)) {
      tipsContent.setText( tips );
      findViewById(R.id.llTips).setVisibility(View.VISIBLE);
    }

    listView.setAdapter(itemAdapter);
    listView.setOnItemClickListener( itemClickListener );
  }

  /**
   * Created with the activity, before onCreate runs, so it is ready when the list is bound.
   */
  private FunctionItemAdapter itemAdapter = new FunctionItemAdapter();

  private class FunctionItemAdapter extends BaseAdapter {

    @Override
    public int getCount() {
      return functionItems.length;
    }

    @Override
    public Object getItem( int arg0 ) {
      return functionItems[arg0];
    }

    @Override
    public long getItemId( int arg0 ) {
      return arg0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      if (convertView == null) {
        LayoutInflater inflater = (LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate( R.layout.advancedsetting_items_inflater_view,
            null);
      }
      TextView title = convertView.findViewById(R.id.info);
      title.setText(functionItems[position] );

      // instanceof is false when the row has no such view or a different kind, and then the row is
      // left alone.
      if (convertView.findViewById(R.id.checkstatus) instanceof CheckBox) {
        ((CheckBox) convertView.findViewById(R.id.checkstatus))
            .setChecked(position == selectedIndex);
      }

      return convertView;
    }
  }

  private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

    @Override
    public void onItemClick( AdapterView<?> parent, View view, int position,
        long id ) {
      selectedIndex = position;
      itemAdapter.notifyDataSetChanged();

      // The channel read from the extras goes back together with the tapped index.
      Intent data = new Intent();
      data.putExtra("IndexOfFunctionItems", position);
      data.putExtra("channel", channel);
      setResult(RESULT_OK, data);
      finish();
    }
  };

  private View.OnClickListener backClickListener = new View.OnClickListener() {

    @Override
    public void onClick( View arg0 ) {
      // No result is set here, so the caller receives the default canceled result.
      finish();
    }
  };
}
