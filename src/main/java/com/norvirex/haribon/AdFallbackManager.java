/*
 * Keeps static references to a set of ad-network objects and forwards the activity lifecycle
 * events create, resume and destroy to each reference that is non-null, in one fixed order. As a
 * FallbackLifecycle it also moves a fallback index: resetFallbackIndex sets it to 0 and
 * getNextFallbackNetwork advances it and scans for a network to show in a view. All state is
 * static, so every instance shares the same index and network references. leadBoltNetwork is the
 * only network field this class assigns, and only when leadBoltEnabled is true.
 */
package com.norvirex.haribon;

import android.app.Activity;
import android.view.View;

public final class AdFallbackManager implements FallbackLifecycle {

    /**
     * Compile-time constant that gates both the match in getNextFallbackNetwork and the value of k
     * in the static initializer; with it false, neither branch runs.
     */
    private static final boolean leadBoltEnabled = false;
    private static final boolean flagB = false;
    private static int slotC = -1;
    private static int slotD = -1;
    private static int slotE = -1;
    private static int slotF = -1;
    private static int slotG = -1;
    private static int slotH = -1;
    private static int slotI = 0;
    private static int slotJ = -1;
    private static int slotK = -1;
    private static int slotL = -1;
    private static int slotM = -1;
    private static int slotN = -1;
    private static int slotO = -1;
    private static int slotP = -1;
    private static int slotQ = -1;
    private static int slotR = -1;
    private static int slotS = -1;
    private static int slotT = -1;
    private static int slotU = -1;
    private static int slotV = -1;
    private static int slotW = -1;
    private static int slotX = -1;
    private static int slotY = -1;
    private static int slotZ = -1;
    private static int slotA = -1;
    private static int slotB = -1;
    private static int slotCC = -1;
    private static int slotDD = -1;
    private static int slotEE = -1;
    private static int slotFF = -1;
    private static boolean flagG = false;
    /**
     * Inclusive upper bound of the scan in getNextFallbackNetwork, fixed once by the static
     * initializer.
     */
    private static final int maxFallbackIndex;
    /**
     * Shared cursor, 0 by default. It is set back to 0 by resetFallbackIndex and raised by one on
     * each getNextFallbackNetwork call that has a non-null view.
     */
    private static int currentFallbackIndex;
    /**
     * Each network field receives lifecycle calls only while it is non-null; a null field is
     * skipped.
     */
    private static NullAdNetworkA nullNetworkA;
    private static NullAdNetworkB nullNetworkB;
    private static NullAdNetworkC nullNetworkC;
    private static NullAdNetworkD nullNetworkD;
    private static NullAdNetworkE nullNetworkE;

    private static FallbackNetworkZero fallbackNetworkZero;
    private static FallbackNetworkTwo fallbackNetworkTwo;
    private static FallbackNetworkThree fallbackNetworkThree;
    private static FallbackNetworkFour fallbackNetworkFour;
    private static FallbackNetworkFive fallbackNetworkFive;
    private static FallbackNetworkSix fallbackNetworkSix;
    private static FallbackNetworkSeven fallbackNetworkSeven;
    private static FallbackNetworkEight fallbackNetworkEight;
    private static FallbackNetworkNine fallbackNetworkNine;
    private static LeadBoltNetwork leadBoltNetwork;

    /**
     * The order is Zero, Two, Three, Four, NullA, Five, LeadBolt, Six, NullD, Seven, NullE, Eight,
     * NullC, NullB, Nine; notifyResume and notifyDestroy repeat it. Each field is copied to a
     * local first, so the call goes to exactly the reference that passed the null check.
     */
    static void notifyCreate(Activity activity) {
        FallbackNetworkZero networkZero = fallbackNetworkZero;
        if (networkZero != null) {
            networkZero.onCreate(activity);
        }

        FallbackNetworkTwo networkTwo = fallbackNetworkTwo;
        if (networkTwo != null) {
            networkTwo.onCreate(activity);
        }

        FallbackNetworkThree networkThree = fallbackNetworkThree;
        if (networkThree != null) {
            networkThree.onCreate(activity);
        }

        FallbackNetworkFour networkFour = fallbackNetworkFour;
        if (networkFour != null) {
            networkFour.onCreate(activity);
        }

        NullAdNetworkA networkNullA = nullNetworkA;
        if (networkNullA != null) {
            networkNullA.onCreate(activity);
        }

        FallbackNetworkFive networkFive = fallbackNetworkFive;
        if (networkFive != null) {
            networkFive.onCreate(activity);
        }

        LeadBoltNetwork networkLeadBolt = leadBoltNetwork;
        if (networkLeadBolt != null) {
            networkLeadBolt.onCreate(activity);
        }

        FallbackNetworkSix networkSix = fallbackNetworkSix;
        if (networkSix != null) {
            networkSix.onCreate(activity);
        }

        NullAdNetworkD networkNullD = nullNetworkD;
        if (networkNullD != null) {
            networkNullD.onCreate(activity);
        }

        FallbackNetworkSeven networkSeven = fallbackNetworkSeven;
        if (networkSeven != null) {
            networkSeven.onCreate(activity);
        }

        NullAdNetworkE networkNullE = nullNetworkE;
        if (networkNullE != null) {
            networkNullE.onCreate(activity);
        }

        FallbackNetworkEight networkEight = fallbackNetworkEight;
        if (networkEight != null) {
            networkEight.onCreate(activity);
        }

        NullAdNetworkC networkNullC = nullNetworkC;
        if (networkNullC != null) {
            networkNullC.onCreate(activity);
        }

        NullAdNetworkB networkNullB = nullNetworkB;
        if (networkNullB != null) {
            networkNullB.onCreate(activity);
        }

        FallbackNetworkNine networkNine = fallbackNetworkNine;
        if (networkNine != null) {
            networkNine.onCreate(activity);
        }
    }

    static void clearNetworkRefs() {
    }

    @Override
    public final void resetFallbackIndex() {
        currentFallbackIndex = 0;
    }

    @Override
    public final void getNextFallbackNetwork(Activity activity, View view) {
        // A null view skips everything, including the index increment, so the cursor does not
        // move.
        if (view != null) {
            // Example: after a reset, the first call scans 1..9 and the second scans 2..9. Once
            // the cursor passes 9, the loop body does not run and no network is chosen.
            int start = currentFallbackIndex + 1;
            currentFallbackIndex = start;

            AdNetworkBase networkBase;

            // break label jumps past the null assignment below, so networkBase keeps the network
            // found; leaving the loop normally sets networkBase to null.
            label:
            {
                for(int i = start; i <= maxFallbackIndex; ++i) {
                    // This is the only match checked. It needs leadBoltEnabled set and i equal to
                    // -1; otherwise the loop ends with no network.
                    if (leadBoltEnabled && i == -1) {
                        currentFallbackIndex = i;

                        if (leadBoltNetwork == null) {
                            leadBoltNetwork = new LeadBoltNetwork();
                        }

                        networkBase = leadBoltNetwork;

                        break label;
                    }
                }

                networkBase = null;
            }

            if (networkBase != null) {
                // The chosen network is given this manager as owner and marked active before any
                // attempt to show it.
                networkBase.owner = this;
                networkBase.active = true;
            }

            if (networkBase != null) {
                // ViewFinder resolves the target view from the given view and the network's
                // priority; if it returns null, nothing is shown.
                View adView = ViewFinder.find(view, networkBase.getPriority());
                if (adView != null) {
                    networkBase.tryShow(activity, adView);
                }
            }
        }
    }

    /**
     * Same order as notifyCreate, but each field is read directly for both the check and the call.
     */
    static void notifyResume(Activity activity) {
        if (fallbackNetworkZero != null) {
            fallbackNetworkZero.onResume(activity);
        }

        if (fallbackNetworkTwo != null) {
            fallbackNetworkTwo.onResume(activity);
        }

        if (fallbackNetworkThree != null) {
            fallbackNetworkThree.onResume(activity);
        }

        if (fallbackNetworkFour != null) {
            fallbackNetworkFour.onResume(activity);
        }

        if (nullNetworkA != null) {
            nullNetworkA.onResume(activity);
        }

        if (fallbackNetworkFive != null) {
            fallbackNetworkFive.onResume(activity);
        }

        if (leadBoltNetwork != null) {
            leadBoltNetwork.onResume(activity);
        }

        if (fallbackNetworkSix != null) {
            fallbackNetworkSix.onResume(activity);
        }

        if (nullNetworkD != null) {
            nullNetworkD.onResume(activity);
        }

        if (fallbackNetworkSeven != null) {
            fallbackNetworkSeven.onResume(activity);
        }

        if (nullNetworkE != null) {
            nullNetworkE.onResume(activity);
        }

        if (fallbackNetworkEight != null) {
            fallbackNetworkEight.onResume(activity);
        }

        if (nullNetworkC != null) {
            nullNetworkC.onResume(activity);
        }

        if (nullNetworkB != null) {
            nullNetworkB.onResume(activity);
        }

        if (fallbackNetworkNine != null) {
            fallbackNetworkNine.onResume(activity);
        }
    }

    static void clearNetworkRefsAgain() {
    }

    /**
     * References are kept after onDestroy, so a later notifyCreate or notifyResume reaches the
     * same objects again.
     */
    static void notifyDestroy(Activity activity) {
        if (fallbackNetworkZero != null) {
            fallbackNetworkZero.onDestroy(activity);
        }

        if (fallbackNetworkTwo != null) {
            fallbackNetworkTwo.onDestroy(activity);
        }

        if (fallbackNetworkThree != null) {
            fallbackNetworkThree.onDestroy(activity);
        }

        if (fallbackNetworkFour != null) {
            fallbackNetworkFour.onDestroy(activity);
        }

        if (nullNetworkA != null) {
            nullNetworkA.onDestroy(activity);
        }

        if (fallbackNetworkFive != null) {
            fallbackNetworkFive.onDestroy(activity);
        }

        if (leadBoltNetwork != null) {
            leadBoltNetwork.onDestroy(activity);
        }

        if (fallbackNetworkSix != null) {
            fallbackNetworkSix.onDestroy(activity);
        }

        if (nullNetworkD != null) {
            nullNetworkD.onDestroy(activity);
        }

        if (fallbackNetworkSeven != null) {
            fallbackNetworkSeven.onDestroy(activity);
        }

        if (nullNetworkE != null) {
            nullNetworkE.onDestroy(activity);
        }

        if (fallbackNetworkEight != null) {
            fallbackNetworkEight.onDestroy(activity);
        }

        if (nullNetworkC != null) {
            nullNetworkC.onDestroy(activity);
        }

        if (nullNetworkB != null) {
            nullNetworkB.onDestroy(activity);
        }

        if (fallbackNetworkNine != null) {
            fallbackNetworkNine.onDestroy(activity);
        }

    }

    static void releaseAll() {
    }

    static {
        // k becomes 1 only when leadBoltEnabled is true.
        int k = 0;
        if (leadBoltEnabled) {
            k = 1;
        }

        // k can only be 0 or 1, so the result is always 9. With leadBoltEnabled false, max(0, 9)
        // gives 9.
        maxFallbackIndex = Math.max(k, 9);
    }
}
