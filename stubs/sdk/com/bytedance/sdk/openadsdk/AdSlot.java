// 穿山甲 (CSJ) 广告 SDK 的替身, 不是真正的 SDK: 只有本项目用到的类和成员。
package com.bytedance.sdk.openadsdk;

/** 一次广告请求的参数。替身只用到广告位、奖励和模板尺寸, 其余参数接受后忽略。 */
public class AdSlot {

    String codeId;
    String rewardName = "";
    int rewardAmount;
    float expressWidth;
    float expressHeight;

    private AdSlot() { }

    public static class Builder {
        private final AdSlot slot = new AdSlot();

        public Builder setCodeId(String codeId) {
            slot.codeId = codeId;
            return this;
        }

        public Builder setRewardName(String rewardName) {
            slot.rewardName = rewardName;
            return this;
        }

        public Builder setRewardAmount(int rewardAmount) {
            slot.rewardAmount = rewardAmount;
            return this;
        }

        /** 模板广告视图的宽高 (dp), 0 表示自适应。 */
        public Builder setExpressViewAcceptedSize(float width, float height) {
            slot.expressWidth = width;
            slot.expressHeight = height;
            return this;
        }

        /**
         * Accepted and dropped; the real AdSlot keeps these.
         */
        public Builder setSupportDeepLink(boolean support) { return this; }
        public Builder setImageAcceptedSize(int width, int height) { return this; }
        public Builder setUserID(String userId) { return this; }
        public Builder setMediaExtra(String extra) { return this; }
        public Builder setOrientation(int orientation) { return this; }
        public AdSlot build() {
            // Hands back one shared object; the real build makes a new AdSlot.
            return slot;
        }
    }
}
