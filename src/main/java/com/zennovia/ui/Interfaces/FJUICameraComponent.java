/*
 * Contract for a UI component bound to a camera. It pairs a camera class with a template ID, and
 * links the component to a preview and a fragment.
 */
package com.zennovia.ui.Interfaces;

import com.zennovia.media.Camera.Helpers.FJCameraHelper;
import com.zennovia.media.Camera.Interfaces.IFJCameraBase;
import com.zennovia.ui.Fragments.FJUICameraFragment;

public interface FJUICameraComponent {

    <T extends IFJCameraBase> T getCamera();

    Class<? extends IFJCameraBase> getCameraClass();

    String getTemplateID();

    <T extends IFJCameraBase> void setTemplate(Class<T> cameraClass, String templateID);

    void setCameraPreview(FJUICameraPreviewCamera preview);

    FJUICameraPreviewCamera getCameraPreview();

    void setCameraFragment(FJUICameraFragment fragment);

    FJUICameraFragment getCameraFragment();

    FJCameraHelper.CameraTypeEnum getCameraType();
}
