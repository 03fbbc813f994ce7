/*
 * Shows a remote-control panel and turns each button's press and release into key-code calls on
 * the hosting MainActivity. onCreateView inflates the layout, looks up the seventeen buttons and
 * the timer image, and takes the App object; onActivityCreated then attaches one shared
 * ButtonListener to all of them and stores the activity reference that the listener reads. On each
 * touch the listener first checks connection state held by App and MainActivity, then picks a key
 * code by view id. It either starts a held code on press and ends it with buttonUp on release, or,
 * in BLE mode for some buttons, sends one message on release. updateTimerStatus lets outside code
 * swap the timer icon from a status byte.
 */
package com.melderel.tempur_au.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.melderel.tempur_au.R;
import com.melderel.tempur_au.activity.MainActivity;
import com.melderel.tempur_au.util.App;

public class E1RemoteFragment extends Fragment {

    /**
     * Simple class name, "E1RemoteFragment", usable as a log or fragment-transaction tag.
     */
    public static final String TAG = E1RemoteFragment.class.getSimpleName();

    /**
     * Only ivTimer is changed after setup, by updateTimerStatus; the buttons are kept just long
     * enough to receive the shared touch listener.
     */
    private ImageView ivTimer;
    private Button btnTimer, btnLight, btnMusic, btnMasHeadAdd, btnMasFootAdd, btnHeadUp, btnHeadDown;
    private Button btnFootUp, btnFootDown, btnLounge, btnTv, btnReset;
    private Button btnZg, btnFlat, btnAntisnoze, btnLumbarUp, btnLumbarDown;

    /**
     * Set in onActivityCreated, not onCreateView, so it is null until the activity exists; the
     * listener dereferences it on every touch without a null check.
     */
    private MainActivity mainActivity;

    /**
     * Application-wide flags (BLE or classic transport, auto-connect, haptic feedback) read on
     * every touch, so changing them elsewhere takes effect on the next event without rebuilding
     * this fragment.
     */
    App globalVariables;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; passing container still lets the layout's root parameters resolve.
        View view = inflater.inflate(R.layout.remote_e1, container, false);

        // Every id looked up here must exist in remote_e1, otherwise the field stays null and the
        // listener loop in onActivityCreated throws a NullPointerException.
        ivTimer           = (ImageView) view.findViewById(R.id.ivTimerE);
        btnMasHeadAdd           = (Button) view.findViewById(R.id.btnMasHeadAddE);
        btnTimer           = (Button) view.findViewById(R.id.btnTimerE);
        btnMasFootAdd           = (Button) view.findViewById(R.id.btnMasFootAddE);
        btnHeadUp           = (Button) view.findViewById(R.id.btnHeadUpE);
        btnHeadDown           = (Button) view.findViewById(R.id.btnHeadDownE);

        btnFootUp           = (Button) view.findViewById(R.id.btnFootUpE);
        btnFootDown           = (Button) view.findViewById(R.id.btnFootDownE);
        btnZg           = (Button) view.findViewById(R.id.btnZgE);
        btnLumbarUp           = (Button) view.findViewById(R.id.btnLumbarUpE);
        btnLumbarDown           = (Button) view.findViewById(R.id.btnLumbarDownE);

        btnMusic           = (Button) view.findViewById(R.id.btnMusicE);
        btnFlat           = (Button) view.findViewById(R.id.btnFlatE);
        btnLight           = (Button) view.findViewById(R.id.btnLightE);
        btnAntisnoze           = (Button) view.findViewById(R.id.btnAntiSnozeE);
        btnLounge           = (Button) view.findViewById(R.id.btnLoungeE);
        btnTv           = (Button) view.findViewById(R.id.btnTVE);
        btnReset           = (Button) view.findViewById(R.id.btnResetE);


        // The cast requires the application class to be App; any other application type throws
        // ClassCastException when the view is created.
        globalVariables = (App) getActivity().getApplication();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // One listener instance serves every button and tells them apart by view id in onTouch, so
        // adding a button means adding it both to this array and to the switch there.
        ButtonListener listener = new ButtonListener();
        // Lists all seventeen Button fields assigned in onCreateView; a button left out here gets
        // no listener and does nothing when pressed.
        Button[] buttons = {btnTimer, btnMasHeadAdd, btnMasFootAdd, btnHeadUp, btnHeadDown, btnZg, btnLight, btnFlat,
                btnFootDown, btnFootUp, btnLounge, btnTv, btnReset, btnAntisnoze, btnMusic, btnLumbarUp, btnLumbarDown};
        for (Button button : buttons) {
            button.setOnTouchListener(listener);
        }

        // The hosting activity must be a MainActivity, or this cast throws ClassCastException.
        mainActivity = (MainActivity) getActivity();
    }

    /**
     * 更新定时器图标位
     * @param data
     */
    public void updateTimerStatus(byte data) {
        // The status byte chooses the icon: -1 selects the off drawable, and 1, 2 and 3 select the
        // drawables named for 10, 20 and 30 minutes.
        switch (data) {
            case -1:
                ivTimer.setImageResource(R.drawable.ic_timer_off);
                break;
            case 1:
                ivTimer.setImageResource(R.drawable.ic_timer_10min);
                break;
            case 2:
                ivTimer.setImageResource(R.drawable.ic_timer_20min);
                break;
            case 3:
                ivTimer.setImageResource(R.drawable.ic_timer_30min);
                break;
            // Any other value, including 0, leaves the current icon unchanged rather than clearing
            // it.
            default:
                break;
        }
    }

    /**
     * Inner (non-static) class so it can read globalVariables and mainActivity from the enclosing
     * fragment at touch time.
     */
    class ButtonListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Read once per event so the vibrate decision in every case below uses the same value.
            boolean isFeedBack = globalVariables.isFeedBack();

            // The two transports are gated differently: in BLE mode a release still reaches the
            // switch while disconnected, whereas in classic mode every action, release included,
            // is stopped when there is no connection.
            if (globalVariables.isBle()) {
                //蓝牙4.0正在查找设备
                if (mainActivity.getmBluetoothLeService() != null && mainActivity.getmBluetoothLeService().isDiscovering) {
                    return true;
                }
                //如果蓝牙4.0未连接连接
                if (event.getAction() == MotionEvent.ACTION_DOWN && globalVariables.isAutoConnect()) {
                    mainActivity.autoConnectedBluetooth();
                }

                // Both a connection and completed initialisation are required. ACTION_UP is let
                // through so a press that began while connected still sends its release code; for
                // example, DOWN, MOVE or CANCEL while disconnected shows the noDevice message and
                // returns, while UP falls through to the switch.
                if (!(mainActivity.ismConnected() && mainActivity.isInit())
                        && event.getAction() != MotionEvent.ACTION_UP) {
                    mainActivity.showRemoteMessage(R.string.noDevice);
                    return true;
                }
            } else {
                // Same auto-connect trigger as in BLE mode: only on the initial press, and only
                // when the user enabled it.
                if (event.getAction() == MotionEvent.ACTION_DOWN && globalVariables.isAutoConnect()) {
                    mainActivity.autoConnectedBluetooth();
                }
                //再判断当前蓝牙是否连接
                if (!mainActivity.getBtConnect()) {
                    mainActivity.showRemoteMessage(R.string.noDevice);
                    return true;
                }
            }
            // Each case handles ACTION_DOWN and the pair ACTION_UP/ACTION_CANCEL; MOVE events fall
            // through without action, so a held code keeps running until the finger lifts or the
            // gesture is cancelled.
            switch (v.getId()) {
                case R.id.btnLevel:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        if (globalVariables.isBle()) {
                            mainActivity.sendSingleMessage(Long.parseLong("00000100", 16));
                        } else {
                            mainActivity.buttonUp();
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
                        if (!globalVariables.isBle()) {
                            mainActivity.setContinueKeyCode(Long.parseLong("00000100", 16));
                        }
                    }
                    break;
                case R.id.btnMasHeadMin:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        if (globalVariables.isBle()) {
                            mainActivity.sendSingleMessage(Long.parseLong("00800000", 16));
                            try {
                                Thread.sleep(300); //do nothing for 0.3sec
                                mainActivity.sendSingleMessage(0L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            mainActivity.buttonUp();
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
                        if (!globalVariables.isBle()) {
                            mainActivity.setContinueKeyCode(Long.parseLong("00800000", 16));
                        }
                    }
                    break;
                case R.id.btnMasFootMin:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        if (globalVariables.isBle()) {
                            mainActivity.sendSingleMessage(Long.parseLong("01000000", 16));
                            try {
                                Thread.sleep(300); //do nothing for 0.3sec
                                mainActivity.sendSingleMessage(0L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            mainActivity.buttonUp();
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
                        if (!globalVariables.isBle()) {
                            mainActivity.setContinueKeyCode(Long.parseLong("01000000", 16));
                        }
                    }
                    break;
                case R.id.btnTiltUp:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
                        mainActivity.setContinueKeyCode(Long.parseLong("00000010", 16));
                    }
                    break;
                case R.id.btnTiltDown:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
                        mainActivity.setContinueKeyCode(Long.parseLong("00000020", 16));
                    }
                    break;

                // Key codes are hex strings parsed with radix 16, so "00000800" becomes 0x800,
                // which is 2048.
                case R.id.btnMasHeadAddE:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        // In BLE mode nothing is sent on press; the code goes out once on release
                        // as a single message, and setContinueKeyCode is used only on the classic
                        // transport.
                        if (globalVariables.isBle()) {
                            mainActivity.sendSingleMessage(Long.parseLong("00000800", 16));
                            try {
                                // The pause keeps the code on the link for 300 ms before the zero
                                // message follows; this sleep runs on the thread that delivers
                                // touch events, so the view does not respond during it. If
                                // interrupted, the zero message is skipped and only the stack
                                // trace is printed.
                                Thread.sleep(300); //do nothing for 0.3sec
                                mainActivity.sendSingleMessage(0L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            mainActivity.buttonUp();
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
                        if (!globalVariables.isBle()) {
                            mainActivity.setContinueKeyCode(Long.parseLong("00000800", 16));
                        }
                    }
                    break;
                // Same single-message-then-zero pattern as btnMasHeadAddE, with code 0x200 (512).
                case R.id.btnTimerE:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        if (globalVariables.isBle()) {
                            mainActivity.sendSingleMessage(Long.parseLong("00000200", 16));
                            try {
                                Thread.sleep(300); //do nothing for 0.3sec
                                mainActivity.sendSingleMessage(0L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            mainActivity.buttonUp();
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
                        if (!globalVariables.isBle()) {
                            mainActivity.setContinueKeyCode(Long.parseLong("00000200", 16));
                        }
                    }
                    break;
                // Same pattern again with code 0x400 (1024).
                case R.id.btnMasFootAddE:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        if (globalVariables.isBle()) {
                            mainActivity.sendSingleMessage(Long.parseLong("00000400", 16));
                            try {
                                Thread.sleep(300); //do nothing for 0.3sec
                                mainActivity.sendSingleMessage(0L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            mainActivity.buttonUp();
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
                        if (!globalVariables.isBle()) {
                            mainActivity.setContinueKeyCode(Long.parseLong("00000400", 16));
                        }
                    }
                    break;
                // Held-movement buttons use setContinueKeyCode on press and buttonUp on release
                // for both transports, with no BLE-specific path.
                case R.id.btnHeadUpE:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
                        // Head up, head down, foot up and foot down use 0x1, 0x2, 0x4 and 0x8,
                        // each a distinct single bit.
                        mainActivity.setContinueKeyCode(Long.parseLong("00000001", 16));
                    }
                    break;
                case R.id.btnFootUpE:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
                        mainActivity.setContinueKeyCode(Long.parseLong("00000004", 16));
                    }
                    break;
                case R.id.btnHeadDownE:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
                        mainActivity.setContinueKeyCode(Long.parseLong("00000002", 16));
                    }
                    break;
                // Unlike the three buttons above, the BLE release sends only the code, with no
                // follow-up zero message.
                case R.id.btnZgE:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        if (globalVariables.isBle()) {
                            mainActivity.sendSingleMessage(Long.parseLong("00001000", 16));
                        } else {
                            mainActivity.buttonUp();
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
                        if (!globalVariables.isBle()) {
                            mainActivity.setContinueKeyCode(Long.parseLong("00001000", 16));
                        }
                    }
                    break;
                case R.id.btnFootDownE:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
                        mainActivity.setContinueKeyCode(Long.parseLong("00000008", 16));
                    }
                    break;
                case R.id.btnLumbarUpE:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
                        // The lumbar pair continues the bit sequence: 0x40 for up and 0x80 for
                        // down.
                        mainActivity.setContinueKeyCode(Long.parseLong("00000040", 16));
                    }
                    break;
                case R.id.btnLumbarDownE:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
                        mainActivity.setContinueKeyCode(Long.parseLong("00000080", 16));
                    }
                    break;
                // Music, flat, light and anti-snore follow the btnZgE shape: one BLE message on
                // release, or a held classic code from press to release.
                case R.id.btnMusicE:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        if (globalVariables.isBle()) {
                            mainActivity.sendSingleMessage(Long.parseLong("00010000", 16));
                        } else {
                            mainActivity.buttonUp();
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
                        if (!globalVariables.isBle()) {
                            mainActivity.setContinueKeyCode(Long.parseLong("00010000", 16));
                        }
                    }
                    break;
                case R.id.btnFlatE:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        if (globalVariables.isBle()) {
                            mainActivity.sendSingleMessage(Long.parseLong("08000000", 16));
                        } else {
                            mainActivity.buttonUp();
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
                        if (!globalVariables.isBle()) {
                            mainActivity.setContinueKeyCode(Long.parseLong("08000000", 16));
                        }
                    }
                    break;
                case R.id.btnLightE:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        if (globalVariables.isBle()) {
                            mainActivity.sendSingleMessage(Long.parseLong("00020000", 16));
                        } else {
                            mainActivity.buttonUp();
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
                        if (!globalVariables.isBle()) {
                            mainActivity.setContinueKeyCode(Long.parseLong("00020000", 16));
                        }
                    }
                    break;
                // Lounge and TV are held codes on both transports, 0x2000 and 0x4000.
                case R.id.btnLoungeE:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
                        mainActivity.setContinueKeyCode(Long.parseLong("00002000", 16));
                    }
                    break;
                case R.id.btnAntiSnozeE:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        if (globalVariables.isBle()) {
                            mainActivity.sendSingleMessage(Long.parseLong("00008000", 16));
                        } else {
                            mainActivity.buttonUp();
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
                        if (!globalVariables.isBle()) {
                            mainActivity.setContinueKeyCode(Long.parseLong("00008000", 16));
                        }
                    }
                    break;
                case R.id.btnTVE:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
                        mainActivity.setContinueKeyCode(Long.parseLong("00004000", 16));
                    }
                    break;
                // Reset is a held code on both transports, even though its bits overlap two BLE
                // single-message buttons.
                case R.id.btnResetE:
                    if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                        mainActivity.buttonUp();
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (isFeedBack) {
                            mainActivity.vibrate();
                        }
                        // 0x08001000 is the bitwise OR of the flat code 0x08000000 and the btnZgE
                        // code 0x00001000.
                        mainActivity.setContinueKeyCode(Long.parseLong("08001000", 16));
                    }
                    break;
            }


            // Returning true for every event, including ids the switch does not match, consumes
            // the touch so the same listener keeps receiving the rest of the gesture and the
            // button's own click handling never runs.
            return true;
        }

    }

}
