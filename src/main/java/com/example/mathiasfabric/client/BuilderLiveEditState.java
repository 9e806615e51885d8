package com.example.mathiasfabric.client;

/**
 * The live editor's smoke state, shared by the builder HUD and the editor screen.
 */
public final class BuilderLiveEditState {
    private static boolean smokeFreeCamera = false;

    private BuilderLiveEditState() {
    }

    public static void markSmokeEditorVisible() {
        smokeFreeCamera = false;
    }

    /**
     * The "Free camera" button closed the editor to look around; a right click in EDIT mode
     * returns to it.
     */
    public static void enterSmokeFreeCamera() {
        smokeFreeCamera = true;
    }

    public static boolean smokeFreeCamera() {
        return smokeFreeCamera;
    }

    public static void clearSmoke() {
        smokeFreeCamera = false;
    }
}
