<html><body><form><input type="checkbox" id="uiViewActivateRemoteHTTPS" name="activate_remote_https" checked><input type="text" name="remote_port" value="443"></form></body></html>
