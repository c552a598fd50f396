// 猜字 1.0.1: the game's script asks native code for the sdk id and app version when it starts.
egret.ExternalInterface.call("sdk", "");
egret.ExternalInterface.call("reqAppVersion", "");
