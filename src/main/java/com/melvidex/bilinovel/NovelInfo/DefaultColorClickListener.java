/*
 * Forwards a click to one of three unrelated static handlers: register slider confirmation, reader
 * colour selection and gift exchange. Six untyped slots carry each handler's arguments. Each
 * selector gives those slots different meanings, and they are cast back only when the click
 * happens. A mismatch between the constructor arguments and the id therefore surfaces as a
 * ClassCastException on click, not at construction.
 */
package com.melvidex.bilinovel.NovelInfo;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melvidex.bilinovel.ColorWheelView;
import com.melvidex.bilinovel.NovelReadActivity;
import com.melvidex.bilinovel.RegisterActivity;
import com.melvidex.bilinovel.http.Service.RegistrationSliderChallengeResponse;

import f.ZoneActionListener;

import java.util.ArrayList;
import java.util.List;

public final class DefaultColorClickListener implements View.OnClickListener {
    // selects which handler the click is forwarded to
    public final int id;
    /**
     * The slots are typed Object or KeyEvent.Callback so one field can hold, for example, a
     * NovelReadActivity, an EditText or a List, depending on the id.
     */
    public final Object host;
    public final Object partner;
    public final KeyEvent.Callback widget;
    public final Object extra;
    public final Object label;
    public final Object detail;

    /**
     * The typed constructor always sets id 1, so it can only build the colour-selection case.
     */
    public DefaultColorClickListener(final NovelReadActivity host, final int[] partner, final ColorWheelView widget, final ArrayList extra, final TextView label, final TextView detail) {
        this.id = 1;
        this.host = host;
        this.partner = partner;
        this.widget = widget;
        this.extra = extra;
        this.label = label;
        this.detail = detail;
    }

    /**
     * This constructor takes label and detail before extra, which is not the field order. Callers
     * must pass the View meant for the extra slot last.
     */
    public DefaultColorClickListener(final Object host, final Object partner, final KeyEvent.Callback widget, final Object label, final Object detail, final View extra, final int id) {
        this.id = id;
        this.host = host;
        this.partner = partner;
        this.widget = widget;
        this.label = label;
        this.detail = detail;
        this.extra = extra;
    }

    @Override
    public final void onClick(final View view) {
        // Cases are ordered from 1 down to 0, with the default first. The order is irrelevant,
        // because each id matches only one label.
        switch (this.id) {
            default: {
                // Any id other than 0 or 1 reaches the slider handler. That handler expects host
                // to be a List, label a String, detail a challenge response and extra a SeekBar.
                RegisterActivity.onSliderConfirmClick((List) this.host, (RegisterActivity) this.partner, (ZoneActionListener) this.widget, (String) this.label, (RegistrationSliderChallengeResponse) this.detail, (SeekBar) this.extra, view);
                break;
            }
            case 1: {
                // This is the only case the typed constructor produces; the int array and colour
                // wheel arrive through partner and widget.
                NovelReadActivity.applyColorSelection((NovelReadActivity) this.host, (int[]) this.partner, (ColorWheelView) this.widget, (ArrayList) this.extra, (TextView) this.label, (TextView) this.detail, view);
                break;
            }
            case 0: {
                // For the exchange case, host must be the amount EditText, widget a RadioButton,
                // and label, detail and extra three TextViews.
                GiftBottomSheetDialog.onExchangeClicked((EditText) this.host, (GiftBottomSheetDialog) this.partner, (RadioButton) this.widget, (TextView) this.label, (TextView) this.detail, (TextView) this.extra, view);
                break;
            }
        }
    }
}
