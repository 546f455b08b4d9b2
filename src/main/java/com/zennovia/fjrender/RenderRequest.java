/*
 * Carries the inputs for one render: media list, output file, camcorder profile and preview flag.
 * Builder gathers them through chained setters, and build copies them into a new request that has
 * no setters. A builder can therefore be reused without changing requests already built, but the
 * media list is shared by reference, so later changes to that list appear in every request holding
 * it. Fields that were never set stay null or false.
 */
package com.zennovia.fjrender;

import android.media.CamcorderProfile;

import com.zennovia.media.DB.Media;

import java.io.File;
import java.util.ArrayList;

public class RenderRequest {
    private ArrayList<Media> mMediaList;
    private File mOutputFile;
    private CamcorderProfile mCamcorderProfile;
    private boolean mPreview;

    private RenderRequest(Builder builder) {
        mMediaList = builder.mMediaList;
        mOutputFile = builder.mOutputFile;
        mCamcorderProfile = builder.mCamcorderProfile;
        mPreview = builder.mPreview;
    }

    public ArrayList<Media> getMediaList() {
        return mMediaList;
    }

    public File getOutputFile() {
        return mOutputFile;
    }

    public CamcorderProfile getCamcorderProfile() {
        return mCamcorderProfile;
    }

    public boolean IsPreview(){
        return mPreview;
    }

    public static class Builder {
        private ArrayList<Media> mMediaList;
        private File mOutputFile;
        private CamcorderProfile mCamcorderProfile;
        private boolean mPreview;

        public RenderRequest build() {
            return new RenderRequest(this);
        }

        public Builder setMediaList(ArrayList<Media> mediaList){
            this.mMediaList = mediaList;
            return this;
        }
        public Builder setOutputFile(File outputfile){
            this.mOutputFile = outputfile;
            return this;
        }
        public Builder setCamcorderProfile(CamcorderProfile camcorderProfile){
            this.mCamcorderProfile = camcorderProfile;
            return this;
        }
        public Builder setPreview(boolean preview){
            this.mPreview = preview;
            return this;
        }
    }
}
