// Stand-in for androidx.viewbinding:viewbinding (not on Maven Central): the binding interface.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
