/*
 * Runs one of many MainActivity operations, picked by an integer action code: pick-button and
 * transfer-control updates, permission requests, dialogs, transfer stop and selection release
 * posts, and a media folder scan. It reads and writes activity state such as connected,
 * selectionOwner, running, paused, cancelPending, fullAccessPromptShown and pendingFolderLoad.
 * Network cases post JSON through activity.postJson using the activity's host, port and token. The
 * folder scan holds activity.lock, reports counts to the PC and passes its results to
 * ScanResultTask through runOnUiThread.
 */
package app.pairing.ui;

import android.view.View;

import app.pairing.transfer.ScanResultTask;

import com.belbetix.pairing.MainActivity;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ActivityActionTask implements Runnable {
    /**
     * Selects the branch in run: codes 0 to 20 each have a case, and every other value runs the
     * default folder-loading branch.
     */
    public final int action;
    public final MainActivity activity;

    public ActivityActionTask(MainActivity activity, int action) {
        this.action=action;
        this.activity=activity;
    }

    @Override
    public final void run() {
        switch(this.action){
            case 0:
                // The pick buttons are enabled only when connected, with no selection owner on the
                // PC and no transfer running.
                boolean blocked = !activity.connected || !activity.selectionOwner.isEmpty() || activity.running;
                activity.pcPickButton.setEnabled(!blocked);
                activity.phonePickButton.setEnabled(!blocked);
                // The "pc" status text is shown only when selectionOwner is exactly "pc" and no
                // transfer is running.
                if (!activity.selectionOwner.equals("pc") || activity.running) {
                    return;
                }
                activity.statusText.setText("PC에서 사진을 선택하고 있습니다.");
                return;
            case 1:
                // Requests media permissions only when hasMediaPermission reports none; otherwise
                // does nothing.
                if (activity.hasMediaPermission()) {
                    return;
                }
                activity.requestMediaPermissions();
                return;
            case 2:
                // Resets the controls for a fresh transfer: pause and cancel are shown and enabled
                // with the pause label, retry is hidden and disabled, and the progress bar is
                // shown at zero.
                activity.pauseButton.setEnabled(true);
                activity.cancelTransferButton.setEnabled(true);
                activity.pauseButton.setText("일시정지");
                activity.retryButton.setEnabled(false);
                activity.pauseButton.setVisibility(View.VISIBLE);
                activity.retryButton.setVisibility(View.GONE);
                activity.cancelTransferButton.setVisibility(View.VISIBLE);
                activity.progressBar.setVisibility(View.VISIBLE);
                activity.progressBar.setProgress(0);
                return;
            case 3:
                activity.statusText.setText("휴대폰 파일 수 확인 중...");
                return;
            case 4:
                // Holds activity.lock for the whole scan, so fetchControl, the media query and the
                // posts do not interleave with other code that locks the same object.
                synchronized(activity.lock){
                    try{
                        // A failed control fetch marks the activity disconnected, and the break
                        // leaves the switch, skipping the scan.
                        activity.fetchControl();
                    }catch(Exception e){
                        activity.setConnected(false);
                        activity.showStatus("PC와 연결해 주세요.");
                        break;
                    }
                    try{
                        ArrayList<FileEntry> all=activity.queryMedia(null);
                        TreeMap<String,Integer> counts=new TreeMap<>();
                        for(FileEntry entry:all){
                            // Groups files by parent directory, keeping the trailing slash:
                            // "DCIM/Camera/a.jpg" counts under "DCIM/Camera/", and a path with no
                            // slash counts under "Unknown/". The TreeMap keeps folders in key
                            // order for both the JSON and the text summary.
                            int cut=entry.path.lastIndexOf('/');
                            counts.merge(cut<0?"Unknown/":entry.path.substring(0,cut+1),1,Integer::sum);
                        }
                        JSONArray summary=new JSONArray();
                        int total=0;
                        for(Map.Entry<String,Integer> entry:counts.entrySet()){
                            summary.put(new JSONObject().put("folder",entry.getKey()).put("count",entry.getValue()));
                            total+=entry.getValue().intValue();
                        }
                        // Reports per-folder counts to the PC, with partial set when
                        // needsMediaPermission is true, so the list is flagged as covering only
                        // the allowed media.
                        activity.postJson(activity.host,activity.port,"/folders",new JSONObject().put("folders",summary).put("partial",activity.needsMediaPermission()),activity.token);
                        StringBuilder description=new StringBuilder();
                        description.append("사진·동영상 폴더별 파일 수\n");
                        for(Map.Entry<String,Integer> entry:counts.entrySet()){
                            description.append(entry.getKey()).append("  ·  ").append(entry.getValue()).append("개\n");
                        }
                        // The text summary and the counts map reach the UI thread through
                        // ScanResultTask kinds 3 and 4.
                        activity.runOnUiThread(new ScanResultTask(activity, description, 3));
                        activity.runOnUiThread(new ScanResultTask(activity, counts, 4));
                        activity.showStatus("폴더 "+counts.size()+"개 / 확인된 사진·동영상 "+total+"개"+(activity.needsMediaPermission()?" (허용된 범위만)":""));
                        // The full file list is sent last, after the folder summary and the status
                        // message.
                        activity.sendCatalog(all);
                        return;
                    }catch(Exception e){
                        try{
                            // After a scan failure, a fresh control fetch decides the message. If
                            // the activity is disconnected it shows the connect prompt; otherwise
                            // it shows the exception's simple class name. If that fetch also
                            // throws, the activity is marked disconnected.
                            activity.fetchControl();
                            if(!activity.connected) activity.showStatus("PC와 연결해 주세요.");
                            else activity.showStatus("사진·동영상 확인 실패: " + e.getClass().getSimpleName());
                            return;
                        }catch(Exception ee){
                            activity.setConnected(false);
                            activity.showStatus("PC와 연결해 주세요.");
                            return;
                        }
                    }
                }
            case 5:
                // Clears the phone-side selection and hides its cancel and send buttons;
                // cancelButton may be null, so it is checked first.
                activity.selectedFiles.clear();
                View cancel=activity.cancelButton;
                if(cancel!=null)cancel.setVisibility(View.GONE);
                activity.sendSelectedButton.setVisibility(View.GONE);
                return;
            case 6:
                try{
                    activity.postJson(activity.host,activity.port,"/selection",new JSONObject().put("owner","phone").put("release",true),activity.token);
                }catch(Exception ignored){
                    // releasing the selection is best effort
                }
                return;
            case 7:
                activity.updateAccountButton();
                return;
            case 8:
                try{
                    // Queries all media, sorts it with DescendingSizeComparator and hands the list
                    // to ScanResultTask kind 2. Any failure resets the transfer and asks the user
                    // to check access permission.
                    ArrayList<FileEntry> files=activity.queryMedia(null);
                    files.sort(new DescendingSizeComparator());
                    activity.runOnUiThread(new ScanResultTask(activity, files, 2));
                    return;
                }catch(Exception e){
                    activity.resetTransfer();
                    activity.showStatus("사진 목록 확인 실패. 접근 권한을 확인해 주세요.");
                    return;
                }
            case 9:
                new StyledDialogBuilder(activity, activity).setTitle("전송 폴더 지정").setMessage("먼저 전송 폴더를 지정하세요.").setPositiveButton("확인", null).show();
                return;
            case 10:
                try{
                    // Asks the PC to stop the file transfer; the finally block clears
                    // cancelPending whether the post succeeds or throws.
                    activity.postJson(activity.host,activity.port,"/file/stop",new JSONObject(),activity.token);
                    return;
                }catch(Exception ignored){
                    return;
                }finally{
                    activity.cancelPending=false;
                }
            case 11:
                MainActivity.resetCancelledUi(activity);
                return;
            case 12:
                MainActivity.hideTransferButtons(activity);
                return;
            case 13:
                activity.progressBar.setVisibility(View.VISIBLE);
                // Shows the progress bar full and a non-cancelable completion dialog whose confirm
                // button goes to DialogChoiceListener choice 0.
                activity.progressBar.setProgress(100);
                new StyledDialogBuilder(activity, activity).setTitle("백업 완료").setMessage("백업이 완료되었습니다.").setCancelable(false).setPositiveButton("확인", new DialogChoiceListener(activity, 0)).show();
                return;
            case 14:
                // offer full media access once, only while connected with partial access
                if(!activity.fullAccessPromptShown && activity.needsMediaPermission() && activity.host!=null && activity.token!=null){
                    // The flag is set before the dialog is shown, so later runs skip the prompt
                    // whichever button the user picks.
                    activity.fullAccessPromptShown=true;
                    new StyledDialogBuilder(activity, activity).setTitle("사진·동영상 전체 접근").setMessage("현재 일부 사진만 허용되어 폴더 자동 검색과 PC 목록에도 허용된 사진만 보입니다. 휴대폰 설정에서 사진 및 동영상 권한을 '모두 허용'으로 바꾸시겠어요?").setPositiveButton("권한 설정 열기", new DialogChoiceListener(activity, 1)).setNegativeButton("나중에", new DialogChoiceListener(activity, 2)).show();
                }
                return;
            case 15:
                // Re-enables both pick buttons without the connection, owner and running checks
                // that action 0 applies.
                activity.pcPickButton.setEnabled(true);
                activity.phonePickButton.setEnabled(true);
                return;
            case 16:
                activity.retryButton.setEnabled(false);
                activity.pauseButton.setEnabled(true);
                // The pause button label follows activity.paused, offering resume while paused and
                // pause otherwise.
                activity.pauseButton.setText(activity.paused?"백업재개":"일시정지");
                return;
            case 17:
                activity.retryButton.setEnabled(false);
                activity.pauseButton.setEnabled(true);
                activity.pauseButton.setText(activity.paused?"백업재개":"일시정지");
                return;
            case 18:
                // The dialog cannot be cancelled by the back button or an outside touch; its
                // confirm button only dismisses it.
                new StyledDialogBuilder(activity, activity).setTitle("백업 중지").setMessage("컴퓨터에서 백업을 중지했습니다. 전송 중인 파일은 이어받을 수 있습니다.").setCancelable(false).setPositiveButton("확인", new DismissClickListener(0)).show();
                return;
            case 19:
                if(activity.hasMediaPermission()){
                    // Connects when permission is already granted; otherwise it only requests
                    // permission.
                    activity.connectIfReady();
                    return;
                }
                activity.requestMediaPermissions();
                return;
            case 20:
                this.activity.requestMediaPermissions();
                return;
            default:
                if(activity.hasMediaPermission()) {
                    activity.loadFolders();
                } else {
                    // Without permission, it records the pending load in pendingFolderLoad before
                    // requesting permission instead of loading now.
                    activity.pendingFolderLoad=true;
                    activity.requestMediaPermissions();
                }
                return;
        }
    }
}
