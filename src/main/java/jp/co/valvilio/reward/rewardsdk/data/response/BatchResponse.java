/*
 * Pairs a parsed batch with its record list as given. ActionRequest builds one with a null list,
 * so callers must not assume records is set.
 */
package jp.co.valvilio.reward.rewardsdk.data.response;

import java.util.List;

import jp.co.valvilio.reward.rewardsdk.api.model.ActionBatch;
import jp.co.valvilio.reward.rewardsdk.api.model.ActionRecord;

/**
 * A batch as the server answers it, and the records it holds.
 */
public class BatchResponse {
    private final ActionBatch batch;
    private final List<ActionRecord> records;

    public BatchResponse(ActionBatch batch, List<ActionRecord> records) {
        this.batch = batch;
        this.records = records;
    }

    public ActionBatch getBatch() {
        return batch;
    }

    public List<ActionRecord> getRecords() {
        return records;
    }
}
