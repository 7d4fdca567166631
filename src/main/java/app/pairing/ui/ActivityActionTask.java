package app.pairing.ui;

import android.view.View;

import app.pairing.transfer.ScanResultTask;

import com.belbetix.pairing.MainActivity;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs one UI or network action on the activity, chosen by the action code. Codes above 20 all
 * take the default branch, and every case returns or breaks, so none falls through.
 */
public final class ActivityActionTask implements Runnable {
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
                MainActivity mainActivity=this.activity;
                // The pick buttons are enabled only when connected, with no status message pending
                // and no transfer running.
                boolean z2 = !mainActivity.connected || !mainActivity.statusMessage.isEmpty() || mainActivity.running;
                mainActivity.pcPickButton.setEnabled(!z2);
                mainActivity.phonePickButton.setEnabled(!z2);
                // The "pc" status text is shown only when statusMessage is exactly "pc" and no
                // transfer is running.
                if (!mainActivity.statusMessage.equals("pc") || mainActivity.running) {
                    return;
                }
                mainActivity.statusText.setText("PC에서 사진을 선택하고 있습니다.");
                return;
            case 1:
                MainActivity mainActivity2=this.activity;
                if (mainActivity2.hasMediaPermission()) {
                    return;
                }
                mainActivity2.requestMediaPermissions();
                return;
            case 2:
                MainActivity mainActivity3=this.activity;
                mainActivity3.pauseButton.setEnabled(true);
                mainActivity3.cancelTransferButton.setEnabled(true);
                mainActivity3.pauseButton.setText("일시정지");
                mainActivity3.retryButton.setEnabled(false);
                // 0 and 8 are View.VISIBLE and View.GONE, so pause and cancel show and retry
                // hides.
                mainActivity3.pauseButton.setVisibility(0);
                mainActivity3.retryButton.setVisibility(8);
                mainActivity3.cancelTransferButton.setVisibility(0);
                mainActivity3.progressBar.setVisibility(0);
                mainActivity3.progressBar.setProgress(0);
                return;
            case 3:
                MainActivity mainActivity4=this.activity;
                mainActivity4.statusText.setText("휴대폰 파일 수 확인 중...");
                return;
            case 4:
                MainActivity mainActivity5=this.activity;
                // Holding lock keeps the control fetch, scan, summary post and catalog send from
                // interleaving with other holders of the same lock.
                synchronized(mainActivity5.lock){
                    try{
                        // If fetching control fails, the PC is treated as unreachable, and break
                        // leaves the switch without scanning.
                        mainActivity5.fetchControl();
                    }catch(Exception e){
                        mainActivity5.setConnected(false);
                        mainActivity5.showStatus("PC와 연결해 주세요.");
                        break;
                    }
                    try{
                        ArrayList<FileEntry> all=mainActivity5.queryMedia(null);
                        // TreeMap keeps folders sorted by name, so the posted summary and the
                        // on-screen list share one order.
                        TreeMap<String,Integer> counts=new TreeMap<>();
                        for(FileEntry entry:all){
                            // The folder key runs up to and including the last slash, so
                            // "DCIM/Camera/a.jpg" counts under "DCIM/Camera/". Paths without a
                            // slash count under "Unknown/".
                            int cut=entry.path.lastIndexOf('/');
                            counts.merge(cut<0?"Unknown/":entry.path.substring(0,cut+1),1,Integer::sum);
                        }
                        JSONArray summary=new JSONArray();
                        int total=0;
                        for(Map.Entry<String,Integer> entry:counts.entrySet()){
                            summary.put(new JSONObject().put("folder",entry.getKey()).put("count",entry.getValue()));
                            total+=entry.getValue().intValue();
                        }
                        // "partial" tells the PC that the counts cover only the media the app may
                        // read.
                        mainActivity5.postJson(mainActivity5.host,mainActivity5.port,"/folders",new JSONObject().put("folders",summary).put("partial",mainActivity5.needsMediaPermission()),mainActivity5.token);
                        StringBuilder description=new StringBuilder();
                        description.append("사진·동영상 폴더별 파일 수\n");
                        for(Map.Entry<String,Integer> entry:counts.entrySet()){
                            description.append(entry.getKey()).append("  ·  ").append(entry.getValue()).append("개\n");
                        }
                        // The text goes to the UI thread in mode 3 and the counts in mode 4.
                        mainActivity5.runOnUiThread(new ScanResultTask(mainActivity5, description, 3));
                        mainActivity5.runOnUiThread(new ScanResultTask(mainActivity5, counts, 4));
                        mainActivity5.showStatus("폴더 "+counts.size()+"개 / 확인된 사진·동영상 "+total+"개"+(mainActivity5.needsMediaPermission()?" (허용된 범위만)":""));
                        // The full catalog is sent only after the folder summary has posted
                        // without throwing.
                        mainActivity5.sendCatalog(all);
                        return;
                    }catch(Exception e){
                        try{
                            // Fetching control again separates a lost connection from a scan
                            // failure. If this fetch also throws, the PC is marked disconnected.
                            mainActivity5.fetchControl();
                            if(!mainActivity5.connected) mainActivity5.showStatus("PC와 연결해 주세요.");
                            else mainActivity5.showStatus("사진·동영상 확인 실패: " + e.getClass().getSimpleName());
                            return;
                        }catch(Exception ee){
                            mainActivity5.setConnected(false);
                            mainActivity5.showStatus("PC와 연결해 주세요.");
                            return;
                        }
                    }
                }
            case 5:
                MainActivity mainActivity6=this.activity;
                mainActivity6.selectedFiles.clear();
                View cancel=mainActivity6.cancelButton;
                // cancelButton may be null, so it is checked before it is hidden.
                if(cancel!=null)cancel.setVisibility(8);
                mainActivity6.sendSelectedButton.setVisibility(8);
                return;
            case 6:
                MainActivity mainActivity7=this.activity;
                try{
                    mainActivity7.postJson(mainActivity7.host,mainActivity7.port,"/selection",new JSONObject().put("owner","phone").put("release",true),mainActivity7.token);
                }catch(Exception ignored){
                    // releasing the selection is best effort
                }
                return;
            case 7:
                MainActivity mainActivity8=this.activity;
                mainActivity8.updateAccountButton();
                return;
            case 8:
                MainActivity mainActivity9=this.activity;
                try{
                    ArrayList<FileEntry> files=mainActivity9.queryMedia(null);
                    // Largest files come first before the list goes to the UI thread in mode 2.
                    files.sort(new DescendingSizeComparator());
                    mainActivity9.runOnUiThread(new ScanResultTask(mainActivity9, files, 2));
                    return;
                }catch(Exception e){
                    // A failed query clears the transfer state before the permission message is
                    // shown.
                    mainActivity9.resetTransfer();
                    mainActivity9.showStatus("사진 목록 확인 실패. 접근 권한을 확인해 주세요.");
                    return;
                }
            case 9:
                MainActivity mainActivity10=this.activity;
                new StyledDialogBuilder(mainActivity10, mainActivity10).setTitle("전송 폴더 지정").setMessage("먼저 전송 폴더를 지정하세요.").setPositiveButton("확인", null).show();
                return;
            case 10:
                MainActivity mainActivity11=this.activity;
                try{
                    mainActivity11.postJson(mainActivity11.host,mainActivity11.port,"/file/stop",new JSONObject(),mainActivity11.token);
                    return;
                }catch(Exception ignored){
                    return;
                }finally{
                    // cancelPending is cleared whether the stop request succeeds or throws.
                    mainActivity11.cancelPending=false;
                }
            case 11:
                MainActivity mainActivity12=this.activity;
                MainActivity.resetCancelledUi(mainActivity12);
                return;
            case 12:
                MainActivity mainActivity13=this.activity;
                MainActivity.hideTransferButtons(mainActivity13);
                return;
            case 13:
                MainActivity mainActivity14=this.activity;
                mainActivity14.progressBar.setVisibility(0);
                // Progress is forced to 100, and the dialog can only be confirmed, not cancelled.
                mainActivity14.progressBar.setProgress(100);
                new StyledDialogBuilder(mainActivity14, mainActivity14).setTitle("백업 완료").setMessage("백업이 완료되었습니다.").setCancelable(false).setPositiveButton("확인", new DialogChoiceListener(mainActivity14, 0)).show();
                return;
            case 14:
                MainActivity mainActivity21=this.activity;
                // offer full media access once, only while connected with partial access
                if(!mainActivity21.fullAccessPromptShown && mainActivity21.needsMediaPermission() && mainActivity21.host!=null && mainActivity21.token!=null){
                    // The flag is set before showing, so the prompt is not shown again while the
                    // flag stays set.
                    mainActivity21.fullAccessPromptShown=true;
                    new StyledDialogBuilder(mainActivity21, mainActivity21).setTitle("사진·동영상 전체 접근").setMessage("현재 일부 사진만 허용되어 폴더 자동 검색과 PC 목록에도 허용된 사진만 보입니다. 휴대폰 설정에서 사진 및 동영상 권한을 '모두 허용'으로 바꾸시겠어요?").setPositiveButton("권한 설정 열기", new DialogChoiceListener(mainActivity21, 1)).setNegativeButton("나중에", new DialogChoiceListener(mainActivity21, 2)).show();
                }
                return;
            case 15:
                MainActivity mainActivity15=this.activity;
                mainActivity15.pcPickButton.setEnabled(true);
                mainActivity15.phonePickButton.setEnabled(true);
                return;
            case 16:
                MainActivity mainActivity16=this.activity;
                mainActivity16.retryButton.setEnabled(false);
                mainActivity16.pauseButton.setEnabled(true);
                mainActivity16.pauseButton.setText(mainActivity16.paused?"백업재개":"일시정지");
                return;
            case 17:
                MainActivity mainActivity17=this.activity;
                mainActivity17.retryButton.setEnabled(false);
                mainActivity17.pauseButton.setEnabled(true);
                mainActivity17.pauseButton.setText(mainActivity17.paused?"백업재개":"일시정지");
                return;
            case 18:
                MainActivity mainActivity18=this.activity;
                new StyledDialogBuilder(mainActivity18, mainActivity18).setTitle("백업 중지").setMessage("컴퓨터에서 백업을 중지했습니다. 전송 중인 파일은 이어받을 수 있습니다.").setCancelable(false).setPositiveButton("확인", new DismissClickListener(0)).show();
                return;
            case 19:
                MainActivity mainActivity19=this.activity;
                // With permission it connects right away. Without it, it only requests permissions
                // here.
                if(mainActivity19.hasMediaPermission()){
                    mainActivity19.connectIfReady();
                    return;
                }
                mainActivity19.requestMediaPermissions();
                return;
            case 20:
                this.activity.requestMediaPermissions();
                return;
            default:
                MainActivity mainActivity20=this.activity;
                if(mainActivity20.hasMediaPermission()) {
                    mainActivity20.loadFolders();
                } else {
                    // The folder load is marked as pending while permissions are requested.
                    mainActivity20.pendingFolderLoad=true;
                    mainActivity20.requestMediaPermissions();
                }
                return;
        }
    }
}
