<html><body><form><input type="checkbox" name="ddns_account0_activated" value="0"></form></body></html>
