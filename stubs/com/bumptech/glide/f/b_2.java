// Replaces Glide's request target type: only a type in the app's TargetHolder.
package com.bumptech.glide.f;

public interface b_2 {
}
