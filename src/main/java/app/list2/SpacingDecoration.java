package app.list2;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpacingDecoration extends RecyclerView.ItemDecoration {
    private int spacing;

    public SpacingDecoration(int spacing) {
        this.spacing = spacing;
    }


    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Only bottom and left get spacing. Top and right keep their incoming values.
        outRect.bottom = outRect.left = spacing;

        // When the adapter position is a multiple of 3 for this view, the left spacing is dropped.
        if (parent.getChildAdapterPosition(view) % 3 == 0)
            outRect.left = 0;
    }
}
