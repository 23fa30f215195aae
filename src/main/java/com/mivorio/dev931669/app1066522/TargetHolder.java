package com.mivorio.dev931669.app1066522;

import com.bumptech.glide.f.b_2;

public interface TargetHolder {
    b_2 getTarget();

    void setTarget(b_2 target);
}
