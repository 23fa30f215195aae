/*
 * Exposes a getter and setter for one Glide request Target.
 */
package com.mivorio.dev931669.app1066522;

import com.bumptech.glide.request.target.Target;

public interface TargetHolder {
    Target getTarget();

    void setTarget(Target target);
}
