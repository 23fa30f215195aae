// Replaces the data-binding library's ViewStubProxy: a ViewStub slot of a binding.
package android.databinding;

import android.view.View;
import android.view.ViewStub;

public class ViewStubProxy {
    public ViewDataBinding mContainingBinding;
    public ViewDataBinding mViewDataBinding;

    public ViewStubProxy(ViewStub viewStub) {
        viewStub.setOnInflateListener(new ViewStub.OnInflateListener() {
            @Override
            public void onInflate(ViewStub stub, View inflated) {
                // A bound layout inflated in place of the stub is executed with the containing binding.
                if (inflated.getTag() instanceof ViewDataBinding) {
                    mViewDataBinding = (ViewDataBinding) inflated.getTag();
                }
            }
        });
    }
}
