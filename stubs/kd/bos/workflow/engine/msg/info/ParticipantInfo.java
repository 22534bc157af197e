// Stand-in for the host platform's participant of a message-centre task: a user id and a kind.
package kd.bos.workflow.engine.msg.info;

public class ParticipantInfo {

    private final long userId;

    public ParticipantInfo(long userId, int type) {
        this.userId = userId;
    }

    public long getUserId() {
        return userId;
    }
}
