/*
 * Holds the activity and an optional fragment for a tree-picker write-access request; FileUtils
 * passes a null fragment.
 */
package app.media.util;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

final class FragmentPermissionCallback implements DialogUtils.TreeCallback {
  final AppCompatActivity activity;
  final Fragment fragment;

  FragmentPermissionCallback(final Fragment fragment, final AppCompatActivity activity) {
    this.fragment = fragment;
    this.activity = activity;
  }
}
