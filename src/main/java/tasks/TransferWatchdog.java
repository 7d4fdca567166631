package tasks;

import app.pairing.ui.PcDownloadServer;

import com.belbetix.pairing.PcTransferService;

/**
 * Posted on the service's handler. Each second it stops the transfer once the download server has
 * closed or passed its deadline; until then it posts itself again.
 */
public final class TransferWatchdog implements Runnable {
    public final PcTransferService service;
    public final int mode;

    public TransferWatchdog(PcTransferService service, int mode) {
        this.service = service;
        this.mode = mode;
    }

    @Override
    public void run() {
        PcDownloadServer server = PcTransferService.transferServer;
        if (server != null && !server.closed && System.nanoTime() < server.deadline) {
            service.handler.postDelayed(this, 1000);
            return;
        }
        PcTransferService.statusMessage = "다운로드 주소가 만료됐어요. 새 주소를 발급해 주세요.";
        service.stopTransfer(true);
    }
}
