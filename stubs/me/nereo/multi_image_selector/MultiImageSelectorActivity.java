// Stand-in for nereo's image picker screen: a grid of the device's images (MediaStore), optionally
// a camera button; returns the chosen paths as a String ArrayList extra "select_result".
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class MultiImageSelectorActivity extends Activity {
    public static final String EXTRA_SHOW_CAMERA = "show_camera";
    public static final String EXTRA_SINGLE = "single";
    public static final String EXTRA_ORIGIN = "default_list";
    public static final String EXTRA_RESULT = "select_result";
    private static final int REQUEST_CAMERA = 100;

    private final ArrayList<String> images = new ArrayList<>();
    private GridView grid;
    private boolean single;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        single = getIntent().getBooleanExtra(EXTRA_SINGLE, false);
        ArrayList<String> origin = getIntent().getStringArrayListExtra(EXTRA_ORIGIN);

        // Every image path is read here in one query, newest first, with no folder grouping, while
        // the library lets the user switch between image folders.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                images.add(cursor.getString(0));
            }
            cursor.close();
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(this);
        root.addView(bar);
        final Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera is a separate bar button here, while in the library it is the first cell of
        // the grid.
        if (getIntent().getBooleanExtra(EXTRA_SHOW_CAMERA, false) && camera.resolveActivity(getPackageManager()) != null) {
            Button cameraButton = new Button(this);
            cameraButton.setText("Camera");
            cameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivityForResult(camera, REQUEST_CAMERA);
                }
            });
            bar.addView(cameraButton);
        }
        if (!single) {
            Button done = new Button(this);
            done.setText("Done");
            done.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<String> chosen = new ArrayList<>();
                    for (int i = 0; i < images.size(); i++) {
                        if (grid.isItemChecked(i)) {
                            chosen.add(images.get(i));
                        }
                    }
                    finishWith(chosen);
                }
            });
            bar.addView(done);
        }

        grid = new GridView(this);
        grid.setNumColumns(3);
        // Multiple mode sets no maximum here, while the library stops at its selection count (nine
        // by default) and shows that count on its done button.
        grid.setChoiceMode(single ? AbsListView.CHOICE_MODE_SINGLE : AbsListView.CHOICE_MODE_MULTIPLE);
        grid.setAdapter(new ArrayAdapter<String>(this, 0, images) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                Cell cell = convertView != null ? (Cell) convertView : new Cell(getContext());
                Glide.with(getContext()).load(getItem(position)).into(cell);
                return cell;
            }
        });
        if (origin != null) {
            for (String path : origin) {
                int position = images.indexOf(path);
                if (position >= 0) {
                    grid.setItemChecked(position, true);
                }
            }
        }
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (single) {
                    ArrayList<String> chosen = new ArrayList<>();
                    chosen.add(images.get(position));
                    finishWith(chosen);
                }
            }
        });
        if (images.isEmpty()) {
            Toast.makeText(this, "No images", Toast.LENGTH_SHORT).show();
        }
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK && data != null && data.getExtras() != null) {
            // Without an output uri the camera returns a small bitmap: it is saved as a file.
            Bitmap photo = (Bitmap) data.getExtras().get("data");
            // The library instead passes the camera a file to write to and returns that full-size
            // photo's path.
            File file = new File(getExternalFilesDir(null), "photo_" + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (Exception e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                return;
            }
            ArrayList<String> chosen = new ArrayList<>();
            chosen.add(file.getAbsolutePath());
            finishWith(chosen);
        }
    }

    private void finishWith(ArrayList<String> chosen) {
        setResult(RESULT_OK, new Intent().putStringArrayListExtra(EXTRA_RESULT, chosen));
        finish();
    }

    /** A square thumbnail that shows a coloured frame when chosen. */
    static class Cell extends ImageView implements Checkable {
        private boolean checked;

        Cell(Context context) {
            super(context);
            setScaleType(ScaleType.CENTER_CROP);
            setPadding(6, 6, 6, 6);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }

        @Override
        public void setChecked(boolean checked) {
            this.checked = checked;
            setBackgroundColor(checked ? 0xFF2196F3 : 0);
        }

        @Override
        public boolean isChecked() {
            return checked;
        }

        @Override
        public void toggle() {
            setChecked(!checked);
        }
    }
}
