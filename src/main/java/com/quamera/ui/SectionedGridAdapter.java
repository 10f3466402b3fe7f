package com.quamera.ui;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;

/**
 * A helper adapter class to create section headers in a grid view.
 */
public class SectionedGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  private final Context context;
  private int headerLayoutRes;
  private int textViewId;
  private RecyclerView.Adapter innerAdapter;
  private SparseArray<Section> headers = new SparseArray<Section>();
  private RecyclerView recyclerView;
  private boolean hasItems = true;
  
  /**
   * Section headers
   */
  public static class Section {
    int adjustedPosition;
    int position;
    CharSequence title;
    
    /**
     * Constructor
     * 
     * @param position
     * @param title
     */
    public Section(int position, CharSequence title) {
      this.position = position;
      this.title = title;
    }
  }

  /**
   * Holder class for the header.
   */
  public static class HeaderHolder extends RecyclerView.ViewHolder {
    public TextView title;
    public HeaderHolder(View itemView, int textViewId) {
      super(itemView);
      this.title = (TextView) itemView.findViewById(textViewId);
    }
  }

  /**
   * Main constructor.
   * 
   * @param context
   * @param headerLayoutRes  Header layout resource
   * @param textViewId    Text view for the {@link HeaderHolder}
   * @param recyclerView
   * @param innerAdapter
   */
  public SectionedGridAdapter(Context context, final int headerLayoutRes, int textViewId, RecyclerView recyclerView, RecyclerView.Adapter innerAdapter) {
    this.headerLayoutRes = headerLayoutRes;
    this.textViewId = textViewId;
    this.innerAdapter = innerAdapter;
    this.context = context;
    this.recyclerView = recyclerView;
    
    this.innerAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
      @Override
      public void onChanged() {
        // While the inner adapter is empty, getItemCount returns 0, which hides the headers as
        // well.
        hasItems = innerAdapter.getItemCount() > 0;
        SectionedGridAdapter.this.notifyDataSetChanged();
      }

      // A range change moves the headers' positions too, so it is passed on as a whole change.
      @Override
      public void onItemRangeChanged(int positionStart, int itemCount) {
        onChanged();
      }

      @Override
      public void onItemRangeInserted(int positionStart, int itemCount) {
        onChanged();
      }

      @Override
      public void onItemRangeRemoved(int positionStart, int itemCount) {
        onChanged();
      }

      @Override
      public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
        onChanged();
      }
    });
    
    // The RecyclerView must already have a GridLayoutManager set, or this cast fails.
    final GridLayoutManager layoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
      @Override
      public int getSpanSize(int position) {
        // Headers take the full span, so each one occupies its own row.
        return (isHeader(position)? layoutManager.getSpanCount() : 1);
      }
    });
  } // constructor

  @Override
  public int getItemCount() {
    return (hasItems? this.innerAdapter.getItemCount() + headers.size() : 0);
  }
  
  @Override
  public long getItemId(int position) {
    // Header ids count down from Integer.MAX_VALUE by header index; for example, the second header
    // gets MAX_VALUE - 1.
    return (isHeader(position)? Integer.MAX_VALUE - headers.indexOfKey(position) : this.innerAdapter.getItemId(toInnerPosition(position)));
  }

  /**
   * Set the section headers.
   * 
   * @param sections
   */
  public void setHeaders(Section[] sections) {
    this.headers.clear();

    // This sorts the caller's array in place. Each header shifts the later ones by one: positions
    // {0, 3} become adjusted 0 and 4.
    Arrays.sort(sections, (a, b) -> Integer.compare(a.position, b.position));
    
    int offset = 0; // offset positions for the headers we've added
    for (Section section: sections) {
      section.adjustedPosition = section.position + offset;
      this.headers.append(section.adjustedPosition, section);
      offset++;
    }
    
    notifyDataSetChanged();
  } // setHeaders()

  @Override
  public int getItemViewType(int position) {
    // View type 0 is reserved for headers. Inner types are shifted up by one here and shifted back
    // in onCreateViewHolder, so an inner type of -1 would collide with the header type.
    return (isHeader(position)? 0 : this.innerAdapter.getItemViewType(toInnerPosition(position)) + 1);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    if (viewType == 0) {
      final View view = LayoutInflater.from(this.context).inflate(this.headerLayoutRes, parent, false);
      return new HeaderHolder(view, this.textViewId);
    } else
      return this.innerAdapter.onCreateViewHolder(parent, viewType - 1);
  }
  
  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    if (isHeader(position)) {
      ((HeaderHolder) holder).title.setText(headers.get(position).title);
    } else
      this.innerAdapter.onBindViewHolder(holder, toInnerPosition(position));
  }

    /**
     * Returns true if the adjusted position is a header.
     * @param position
     * @return
     */
    public boolean isHeader(int position) {
      return (headers.get(position) != null);
    }
    
    /**
     * Translate the adjusted position to the inner adapter's position.
     * 
     * @param position  Adjusted position
     * @return inner adapter position
     */
    public int toInnerPosition(int position) {
      if (isHeader(position))
        return -1;
      
      int offset = 0; // offset for position

      // This relies on the SparseArray keeping keys in ascending order. With headers at 0 and 4,
      // position 5 maps to inner position 3.
      for (int i = 0; (i < headers.size()) && (headers.valueAt(i).adjustedPosition <= position); i++) {
        offset--;
      }
      
      return position + offset;
    }
}
