<html><body><form><select name="port"><option value="0">none</option><option value="1">Kitchen</option><option value="611">Smartphone</option></select></form></body></html>
