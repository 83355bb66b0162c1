/*
 * Shows one tutorial page whose layout resource id comes from the ARG_PAGE_LAYOUT_ID argument.
 * Arguments must be set, since getInt is called on them directly. Only the
 * fragment_tutorial_page_adh layout gets video wiring. Its button starts a bundled raw video and
 * hides itself. When playback ends, the button returns, the view is dimmed and rewound, and a
 * still drawable becomes the background.
 */
package com.zaldelin.tucky.fragments;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.VideoView;

import com.zaldelin.tucky.R;

public class TutorialPageFragment extends Fragment {
    /**
     * The value stored under this key is a layout resource id, not a page index.
     */
    public static final String ARG_PAGE_LAYOUT_ID = "page_number";

    private VideoView videoView;
    private ImageButton videoButton;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        int layout = args.getInt(ARG_PAGE_LAYOUT_ID);

        View view = inflater.inflate(layout, container, false);

        if(layout == R.layout.fragment_tutorial_page_adh) {
            videoView = (VideoView) view.findViewById(R.id.tutorial_page_adh_video);
            videoButton = (ImageButton) view.findViewById(R.id.tutorial_page_adh_video_btn);

            // The video is addressed with an android.resource URI built from the package name and
            // the raw resource id.
            String videoPath = "android.resource://" + getContext().getPackageName() + "/" + R.raw.adh_v2;
            videoView.setVideoPath(videoPath);

            MediaController mediaController = new MediaController(this.getContext());
            // The controller is attached but hidden, so the image button is the only visible
            // playback control.
            mediaController.setVisibility(View.GONE);
            videoView.setMediaController(mediaController);

            videoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    videoButton.setVisibility(View.INVISIBLE);
                    videoView.start();
                    videoView.setAlpha(1);
                    // Clears the background so it no longer covers the video while it plays.
                    videoView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                }
            });

            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    videoButton.setVisibility(View.VISIBLE);
                    // Rewinds to the start and restores the still image, so the page looks as it
                    // did before playback and the button can replay the video.
                    videoView.setAlpha(.5f);
                    videoView.seekTo(0);
                    videoView.setBackground(getResources().getDrawable(R.drawable.tutorial_adh));
                }
            });
        }
        return view;
    }
}
